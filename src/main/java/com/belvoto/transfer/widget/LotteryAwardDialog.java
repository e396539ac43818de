/*
 * Shows a reward message with an OK button that only closes the dialog. The views are built in the
 * constructor, so a caller can fill contentView or relabel okView right after construction.
 */
package com.belvoto.transfer.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.belvoto.R;

/**
 * 抽奖奖励对话框
 *
 */
public final class LotteryAwardDialog extends FullWidthDialog implements View.OnClickListener {
    public LotteryAwardDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_lottery_award);
        contentView = (TextView) findViewById(R.id.tvContent);
        okView = (TextView) findViewById(R.id.tvOK);
        okView.setOnClickListener(this);

        applyWindowLayout();

        Window window = getWindow();
        // Transparent background so only the layout's own shape is visible around the content.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    // 文本内容
    public final TextView contentView;
    public final TextView okView;

    @Override
    public void onClick(View v) {
        dismiss();
    }
}
