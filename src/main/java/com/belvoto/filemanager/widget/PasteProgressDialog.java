/*
 * Shows a paste's progress as a count, the current item's name and a folder or file icon. Callers
 * push items through postItem, which packs the remaining count and the item into a message on
 * progressHandler. onMessage, the handler's callback, unpacks that message and updates the views.
 * Cancelling by button, back key or touch outside all reach the same OnPasteCancelListener.
 */
package com.belvoto.filemanager.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.transfer.TheApplication;
import com.belvoto.transfer.utils.SafeHandler;
import com.belvoto.transfer.utils.filemanager.FileItem;

public final class PasteProgressDialog extends Dialog implements DialogInterface.OnCancelListener,
		View.OnClickListener, SafeHandler.MessageCallback {

	public interface OnPasteCancelListener {
		public void onPasteCancel();
	}

	private TextView progressText;
	private ImageView itemIcon;
	private TextView contentText;
	private final int total;
	private SafeHandler progressHandler = new SafeHandler(this);
	private OnPasteCancelListener listener;

	public PasteProgressDialog(Context context, int total, OnPasteCancelListener listener) {
		super(context);
		this.total = total;
		this.listener = listener;
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.filemanager_file_paste_dialog);
		progressText = (TextView) findViewById(R.id.tvProgress);
		itemIcon = (ImageView) findViewById(R.id.ivItemIcon);
		contentText = (TextView) findViewById(R.id.tvItemContent);
		findViewById(R.id.btnCancel).setOnClickListener(this);
		findViewById(R.id.btnOK).setOnClickListener(this);
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// Window width is the screen width minus the horizontal margin on both sides, e.g. 1080 -
		// 2 * 48 = 984 px.
		lp.width = TheApplication.screenWidth
				- getContext().getResources().getDimensionPixelSize(R.dimen.dialog_margin_horizontal)
				* 2;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialogWindow.setAttributes(lp);
		setCanceledOnTouchOutside(true);
		setCancelable(true);
		// The back key and touches outside go through cancel, so onCancel reports them to the
		// listener.
		setOnCancelListener(this);
	}

	public final void postItem(int remainTotal, FileItem item) {
		// Null items are dropped here, so onMessage can call item methods without checks.
		if (item != null) {
			progressHandler.sendMessage(progressHandler.obtainMessage(remainTotal, item));
		}
	}

	@Override
	public final void onClick(View view) {
		// Both buttons close the dialog, but dismiss does not fire the cancel listener, so the
		// Cancel button reports itself below.
		dismiss();
		if (view.getId() == R.id.btnCancel && listener != null) {
			listener.onPasteCancel();
		}
	}

	@Override
	public final void onMessage(Message message) {
		int remainTotal = message.what;
		FileItem item = (FileItem) message.obj;
		// The subtraction runs before the string joins, so a total of 10 with 7 remaining shows
		// "3/10".
		progressText.setText(total - remainTotal + "/" + total);
		contentText.setText(item.getName());
		itemIcon.setImageResource(item.isDirectory() ? R.drawable.icon_item_folder
				: R.drawable.icon_item_file);
	}

	@Override
	public final void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		progressHandler.detach();
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (listener != null) {
			listener.onPasteCancel();
		}
	}
}
