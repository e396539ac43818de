/*
 * FrameLayout that holds a six-color palette and three sizes converted from dp to pixels at
 * construction: a 0.5 dp stroke, an 8 dp gap and a 16 dp bar width. It clears the willNotDraw flag
 * so the framework calls onDraw for this layout.
 */
package com.belvoto.transfer.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.belvoto.transfer.utils.CommonUtils;

public class BarCharts extends FrameLayout {
    /**
     * Shared by all instances and filled once, when the class loads.
     */
    private final static int[] palette = new int[6];

    static {
        palette[0] = Color.parseColor("#FF7A4D");// orange
        palette[1] = Color.parseColor("#0D9EDD");// blue
        palette[2] = Color.parseColor("#00D584");// green
        palette[3] = Color.parseColor("#38ED93");// light green
        palette[4] = Color.parseColor("#FFB973");// light orange
        palette[5] = Color.parseColor("#4D4DFF");// violet
    }

    private int strokeWidth;
    private int gapWidth;
    private int barWidth;

    public BarCharts(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BarCharts(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        strokeWidth = CommonUtils.dpToPx(context, 0.5f);
        gapWidth = CommonUtils.dpToPx(context, 8.0f);
        barWidth = CommonUtils.dpToPx(context, 16.0f);
        setWillNotDraw(false);
    }

}
