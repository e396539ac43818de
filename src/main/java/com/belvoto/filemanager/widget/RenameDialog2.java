/*
 * Lets the user edit a file item's name and hands the new name to an OnRenameListener. The
 * constructor copies the sibling names into a set. Each edit re-runs afterTextChanged, which
 * enables OK only for a non-empty trimmed name that differs from the original and is not already
 * taken. Cancel just closes the dialog.
 */
package com.belvoto.filemanager.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.transfer.TheApplication;
import com.belvoto.transfer.utils.filemanager.FileItem;

import java.util.ArrayList;
import java.util.HashSet;

public final class RenameDialog2 extends Dialog implements TextWatcher, View.OnClickListener {

	public interface OnRenameListener {
		public void onRename(FileItem item, String newName);
	}

	private EditText nameEdit;
	private final FileItem item;
	private final String originalName;
	/**
	 * Set of sibling names: duplicates in the list collapse to one entry, and lookups are
	 * case-sensitive.
	 */
	private final HashSet<String> existingNames;
	private TextView okButton;
	private OnRenameListener listener;

	public RenameDialog2(Context context, FileItem fileItem, ArrayList<FileItem> existingList,
			OnRenameListener onReanmeListener) {
		super(context);
		item = fileItem;
		originalName = item.getName();
		existingNames = new HashSet<String>();
		// The loop variable shadows the item field, which was already assigned above.
		for (FileItem item : existingList) {
			existingNames.add(item.getName());
		}
		listener = onReanmeListener;
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.filemanager_reaname_dialog);
		nameEdit = (EditText) findViewById(android.R.id.edit);
		// The watcher is added before setText, so afterTextChanged also runs for the initial text.
		nameEdit.addTextChangedListener(this);
		nameEdit.setText(originalName);
		findViewById(R.id.btnCancel).setOnClickListener(this);
		okButton = (TextView) findViewById(R.id.btnOK);
		okButton.setOnClickListener(this);
		// OK starts disabled because the initial text equals the original name.
		okButton.setEnabled(false);
		Window dialogWindow = getWindow();
		dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = TheApplication.screenWidth
				- getContext().getResources().getDimensionPixelSize(R.dimen.dialog_margin_horizontal)
				* 2;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialogWindow.setAttributes(lp);
		setCanceledOnTouchOutside(true);
		setCancelable(true);
	}

	@Override
	public final void onClick(View view) {
		int id = view.getId();
		if (id == R.id.btnCancel) {
			dismiss();
		} else if (id == R.id.btnOK) {
			dismiss();
			// Passes the trimmed text, the same text the enable check used.
			listener.onRename(item, nameEdit.getText().toString().trim());
		}
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public final void afterTextChanged(Editable s) {
		String trimmed = s.toString().trim();
		// okButton is still null while onCreate sets the initial text
		if (okButton != null) {
			// E.g. with original "a.txt" and siblings "a.txt" and "b.txt", typing " b.txt " trims
			// to a taken name and leaves OK disabled, while "c.txt" enables it.
			okButton.setEnabled(trimmed.length() > 0 && !TextUtils.equals(trimmed, originalName)
					&& !existingNames.contains(trimmed));
		}
	}
}
