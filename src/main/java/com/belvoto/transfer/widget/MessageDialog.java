/*
 * Builds a dialog with no title bar from a layout. It is as wide as the screen minus a margin on
 * each side, dims the window behind it and leaves its own window background transparent. Callers
 * chain the setters, each of which returns the dialog, to fill in the title, the message and up to
 * two buttons before showing it. A button press dismisses the dialog when that button's flag is
 * set, and then runs the caller's listener for that button, if any.
 */
package com.belvoto.transfer.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.transfer.TheApplication;

/**
 * 消息提示框 class MessageDialog
 */
public final class MessageDialog extends Dialog implements View.OnClickListener {

    /**
     * Static, so the dimension is read from resources once and shared by all dialogs. Zero marks
     * it as not yet loaded.
     */
    private static int dialogMarginHorizontal;

    private final Resources resources;

    private final TextView titleView;
    private final TextView messageView;

    private final TextView leftButtonText;
    private final TextView rightButtonText;
    private final View leftButtonContainer;

    private boolean dismissOnLeft = true;
    private boolean dismissOnRight = true;

    private View.OnClickListener leftListener;
    private View.OnClickListener rightListener;

    public MessageDialog(Context context) {
        super(context);

        resources = context.getResources();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_dialog);

        titleView = (TextView) findViewById(R.id.tvDialogTitle);
        messageView = (TextView) findViewById(R.id.tvDialogContent);
        leftButtonContainer = findViewById(R.id.vDialogLeftBtn);
        leftButtonText = (TextView) findViewById(R.id.tvDialogLeftTV);
        leftButtonText.setOnClickListener(this);
        rightButtonText = (TextView) findViewById(R.id.tvDialogRightTV);
        rightButtonText.setOnClickListener(this);

        if (dialogMarginHorizontal == 0) {
            dialogMarginHorizontal = context.getResources().getDimensionPixelSize(R.dimen.dialog_margin_horizontal);
        }
        Window window = getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        // With a screen width of 1080px and a 24px margin, the dialog is 1080 - 48 = 1032px wide.
        wl.width = TheApplication.screenWidth - dialogMarginHorizontal * 2;
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wl);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // A fully transparent window background lets the layout's own shape show instead of the
        // default dialog frame.
        window.setBackgroundDrawable(new ColorDrawable(0));

        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    public MessageDialog setTitleText(int titleId) {
        return setTitleText(resources.getString(titleId));
    }

    public MessageDialog setTitleText(String title) {
        titleView.setText(title);
        // The title view is made visible only here. A dialog that is never given a title keeps
        // whatever visibility the layout assigns it.
        titleView.setVisibility(View.VISIBLE);
        return this;
    }

    public MessageDialog setMessage(int resId) {
        return setMessage((CharSequence) resources.getString(resId));
    }

    public MessageDialog setMessage(CharSequence message) {
        // The message must be non-null. Literal backslash-n pairs, as they can arrive from string
        // resources, become real line breaks, so "one\\ntwo" shows on two lines.
        messageView.setText(message.toString().replace("\\n", "\n"));
        return this;
    }

    public MessageDialog setLeftButton(int textId, View.OnClickListener listener) {
        return setLeftButton(resources.getString(textId), listener);
    }

    public MessageDialog setLeftButton(String text, View.OnClickListener listener) {
        leftButtonText.setText(text);
        this.leftListener = listener;
        // Showing the container reveals the left button. The right button has no such step and
        // stays as the layout sets it.
        leftButtonContainer.setVisibility(View.VISIBLE);
        return this;
    }

    public MessageDialog setRightButton(int textId, int textColor, View.OnClickListener listener) {
        return bindRightButton(resources.getString(textId), textColor, listener);
    }

    public MessageDialog setRightButton(int textId, View.OnClickListener listener) {
        return bindRightButton(resources.getString(textId), -1, listener);
    }

    private MessageDialog bindRightButton(String text, int textColor, View.OnClickListener listener) {
        rightButtonText.setText(text);
        // -1 means the text color is left as it is.
        if (textColor != -1) {
            rightButtonText.setTextColor(textColor);
        }
        this.rightListener = listener;
        return this;
    }

    @Override
    public void onClick(View v) {
        // Both dismiss flags start true, so a press closes the dialog before its listener runs. A
        // button with no listener just closes the dialog.
        if (v == leftButtonText) {
            if (dismissOnLeft) {
                dismiss();
            }
            if (leftListener != null)
                leftListener.onClick(v);
        } else if (v == rightButtonText) {
            if (dismissOnRight) {
                dismiss();
            }
            if (rightListener != null)
                rightListener.onClick(v);
        }
    }
}
