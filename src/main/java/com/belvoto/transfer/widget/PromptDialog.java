/*
 * Asks the user for one line of text with Cancel and OK buttons. The title, text, hint and button
 * labels are stored before show, and onCreate applies only the ones that were set. OK passes the
 * trimmed text to PromptConfirmListener, and only if it is non-empty. Every dismissal hides the
 * soft keyboard for the edit field.
 */
package com.belvoto.transfer.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.transfer.TheApplication;
import com.belvoto.transfer.utils.IntentHelper;

/**
 * 简易对话框(有取消、确定两个按钮)
 *
 */
public final class PromptDialog extends Dialog implements DialogInterface.OnDismissListener, View.OnClickListener {
    private PromptConfirmListener listener;

    private TextView titleView;
    private CharSequence title;

    public EditText editText;
    private String text;

    public TextView cancelView;
    /**
     * String resource ids; 0 keeps the layout's labels. Set them before the dialog is first shown.
     */
    public int cancelTextRes;
    public TextView okView;
    public int okTextRes;

    public int hintRes;

    public PromptDialog(Context context, PromptConfirmListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 去掉标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 设置布局
        setContentView(R.layout.layout_prompt_dialog);

        titleView = (TextView) findViewById(R.id.tvTitle);
        editText = (EditText) findViewById(android.R.id.edit);
        cancelView = ((TextView) findViewById(R.id.btnCancel));
        cancelView.setOnClickListener(this);
        okView = ((TextView) findViewById(R.id.btnOK));
        okView.setOnClickListener(this);

        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        if (!TextUtils.isEmpty(text)) {
            editText.setText(text);
            // Puts the cursor after the preset text so typing appends to it.
            editText.setSelection(text.length());
        }
        if (hintRes != 0) {
            editText.setHint(hintRes);
        }
        if (cancelTextRes != 0) {
            cancelView.setText(cancelTextRes);
        }
        if (okTextRes != 0) {
            okView.setText(okTextRes);
        }

        // 设置对话框的尺寸
        Window window = getWindow();
        // Opens the keyboard as soon as the dialog appears; onDismiss closes it again.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        WindowManager.LayoutParams params = window.getAttributes();
        // Example: a 1080 px screen with a 32 px margin dimension gives 1080 - 64 = 1016 px.
        params.width = TheApplication.screenWidth
                - getContext().getResources().getDimensionPixelSize(R.dimen.dialog_margin_horizontal) * 2;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);

        // The dialog listens to its own dismissal, so every way of closing (button, back, outside
        // touch) reaches onDismiss.
        setOnDismissListener(this);

        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Stored so onCreate can apply it if this is called before the views exist; afterwards it
        // updates the view directly.
        this.title = title;
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCancel:
                dismiss();
                break;
            case R.id.btnOK:
                String text = editText.getText().toString().trim();
                // Blank or whitespace-only input leaves the dialog open and sends no callback.
                if (!TextUtils.isEmpty(text)) {
                    dismiss();
                    if (listener != null) {
                        listener.onConfirm(text);
                    }
                }
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Passes false for the edit field so the keyboard that was forced open is closed.
        IntentHelper.toggleSoftInput(getContext(), editText, false);
    }

    public static interface PromptConfirmListener {
        public void onConfirm(String text);
    }
}
