/*
 * Asks the user to rate the app with Cancel and OK buttons, and logs which button was pressed. The
 * layout, button listeners and window size are set up in the constructor, so setTitle works right
 * after construction. Either button dismisses the dialog. OK also calls RateUsListener.onRate
 * before logging its event.
 */
package com.belvoto.transfer.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.transfer.TheApplication;
import com.belvoto.transfer.utils.StatsLogger;

/**
 * 打分对话框
 *
 */
public final class RateUsDialog extends Dialog implements View.OnClickListener {
    /**
     * Looked up in the constructor, so setTitle can write to it at any time.
     */
    private final TextView titleView;

    private RateUsListener listener;

    public RateUsDialog(Context context, RateUsListener listener) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_rate_us_dialog);

        titleView = (TextView) findViewById(R.id.tvDialogTitle);
        this.listener = listener;

        // 取消、确定按钮
        findViewById(R.id.btnCancel).setOnClickListener(this);
        findViewById(R.id.btnOK).setOnClickListener(this);

        // 设置对话框的尺寸
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // The width is the screen width minus the horizontal dialog margin on both sides.
        params.width = TheApplication.screenWidth
        - context.getResources().getDimensionPixelSize(R.dimen.dialog_margin_horizontal) * 2;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        titleView.setText(title);
    }

    @Override
    public void onClick(View v) {
        // Every button closes the dialog before its own action runs.
        dismiss();

        switch (v.getId()) {
            case R.id.btnCancel:
                StatsLogger.logEvent("clickCancelInRateDialog");
                break;
            case R.id.btnOK:
                if (listener != null) {
                    listener.onRate();
                }
                StatsLogger.logEvent("clickOkInRateDialog");
                break;
        }
    }
}
