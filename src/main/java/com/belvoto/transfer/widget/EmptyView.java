/*
 * Builds a centred vertical column in code, with an indeterminate progress bar above a grey 24sp
 * message. setEmptyType shows one of them: 0 the spinner, 1 the message from noContentTextRes. The
 * view starts in state 0. The message resource comes from the first attribute, defaults to
 * no_content and can be replaced with setNoContentTextResID.
 */
package com.belvoto.transfer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvoto.R;

/**
 * 当ListView/ExpandableListView数据为空时的视图.
 * 如果没有内容显示没有内容提示视图, 如果正在获取数据, 显示动态的进度条.
 */
public class EmptyView extends FrameLayout {
    /**
     * Read only when type 1 is applied, so a new id shows on the next setEmptyType(1).
     */
    private int noContentTextRes;
    private ProgressBar progressBar;
    private TextView messageText;

    public EmptyView(Context context) {
        this(context, null);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmptyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EmptyView);
        noContentTextRes = a.getResourceId(0, R.string.no_content);
        a.recycle();

        LinearLayout ll = new LinearLayout(context);
        ll.setGravity(Gravity.CENTER_HORIZONTAL);
        ll.setOrientation(LinearLayout.VERTICAL);

        progressBar = new ProgressBar(getContext());
        progressBar.setIndeterminate(true);
        progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_indeterminate));
        // Both children wrap their content and are centred horizontally by the column's gravity.
        ll.addView(progressBar, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        messageText = new TextView(getContext());
        messageText.setTextColor(Color.parseColor("#AAAAAA"));
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        ll.addView(messageText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Centres the whole column in the frame both ways.
        lp.gravity = Gravity.CENTER;
        addView(ll, lp);
        // Called last because setEmptyType touches both children, so they must exist first.
        setEmptyType(0);// 默认显示加载中
    }

    /**
     * @param emptyType 0: 加载中, 1: 无内容
     */
    public void setEmptyType(int emptyType) {
        switch (emptyType) {
            case 0:
                progressBar.setVisibility(View.VISIBLE);
                messageText.setVisibility(View.GONE);
                break;

            case 1:
                progressBar.setVisibility(View.GONE);
                messageText.setVisibility(View.VISIBLE);
                messageText.setText(noContentTextRes);
                break;

            // Any other value leaves both visibilities unchanged.
            default:
                break;
        }
    }

    public void setNoContentTextResID(int res) {
        noContentTextRes = res;
    }
}
