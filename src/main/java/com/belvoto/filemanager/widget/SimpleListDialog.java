/*
 * Dialog with a title, a list of file items shown through FileResultAdapter, and left and right
 * buttons. All views are looked up in the constructor and exposed as public fields, so callers can
 * set texts and click listeners right after creating it. A button click may close the dialog first
 * and then runs that button's listener.
 */
package com.belvoto.filemanager.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.filemanager.pager.FileResultAdapter;
import com.belvoto.transfer.TheApplication;
import com.belvoto.transfer.utils.filemanager.FileItem;

import java.util.ArrayList;

public final class SimpleListDialog extends Dialog implements View.OnClickListener {

	public TextView titleView;
	public TextView contentView;
	public View leftDivider;
	public TextView leftButton;
	public TextView rightButton;
	public View.OnClickListener leftListener;
	public View.OnClickListener rightListener;
	public Resources resources;
	private final FileResultAdapter adapter;
	private boolean dismissOnRightClick = true;
	private boolean dismissOnLeftClick = true;
	/**
	 * Shared by all instances; zero means the dimension has not been read yet.
	 */
	private static int marginPx;

	public SimpleListDialog(Context context, ArrayList<FileItem> list) {
		super(context);
		this.resources = context.getResources();
		this.adapter = new FileResultAdapter(
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE), list);
		// requestWindowFeature has to come before setContentView, as Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.filemanager_simple_list_dialog);
		titleView = (TextView) this.findViewById(R.id.tvDialogTitle);
		contentView = (TextView) this.findViewById(R.id.tvDialogContent);
		leftDivider = this.findViewById(R.id.vDialogLeftBtn);
		leftButton = (TextView) this.findViewById(R.id.tvDialogLeftTV);
		leftButton.setOnClickListener(this);
		rightButton = (TextView) this.findViewById(R.id.tvDialogRightTV);
		rightButton.setOnClickListener(this);
		ListView lv = (ListView) this.findViewById(R.id.lv);
		lv.setAdapter(adapter);
		if (marginPx == 0) {
			marginPx = getContext().getResources()
					.getDimensionPixelSize(R.dimen.dialog_margin_horizontal);
		}
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// Screen width minus the margin on both sides, e.g. 720 - 2 * 32 = 656 px.
		lp.width = TheApplication.screenWidth - marginPx * 2;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialogWindow.setAttributes(lp);
		setCanceledOnTouchOutside(true);
		setCancelable(true);
	}

	@Override
	public final void onClick(View v) {
		// Buttons are matched by reference, so clicks from any other view do nothing.
		if (v == leftButton) {
			// The dialog closes before the listener runs, so a listener that shows it again is not
			// undone.
			if (dismissOnLeftClick) {
				this.dismiss();
			}
			if (leftListener != null) {
				leftListener.onClick(v);
			}
		} else if (v == rightButton) {
			if (dismissOnRightClick) {
				this.dismiss();
			}
			if (rightListener != null) {
				rightListener.onClick(v);
			}
		}
	}

}
