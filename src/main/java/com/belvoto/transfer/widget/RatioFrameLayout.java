/*
 * Frame layout whose height follows its width and a ratio read from a styled attribute: a ratio
 * above 0 makes the height exactly width divided by ratio, and otherwise the parent's height spec
 * is used unchanged.
 */
package com.belvoto.transfer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.belvoto.R;

public class RatioFrameLayout extends FrameLayout {

    private float ratio;

    public RatioFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RatioFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.app);
        // Index 0 of the styleable array; without the attribute the value is 0, which turns the
        // ratio off.
        ratio = typedArray.getFloat(0, 0);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: width 300 px and ratio 1.5 give an exact height of 200; the cast drops any
        // fraction.
        super.onMeasure(widthMeasureSpec, ratio > 0
                ? MeasureSpec.makeMeasureSpec((int) (MeasureSpec.getSize(widthMeasureSpec) / ratio), MeasureSpec.EXACTLY)
                : heightMeasureSpec);
    }
}
