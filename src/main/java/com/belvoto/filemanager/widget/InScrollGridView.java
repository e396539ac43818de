/*
 * GridView that measures the full height of all its rows instead of a scrolling window of them, so
 * it can sit inside a scrolling parent that does the scrolling.
 */
package com.belvoto.filemanager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class InScrollGridView extends GridView {
    public InScrollGridView(Context context) {
        super(context);
    }

    public InScrollGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InScrollGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure with the largest AT_MOST height so every row shows inside a scrolling parent
        int expandSpec = MeasureSpec.makeMeasureSpec(
                536870911, Integer.MIN_VALUE);

        // Only the height spec is replaced; the parent's width spec is passed through unchanged.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
