/*
 * Custom view that paints one segment of a vertical timeline: a small circle lying lineLength
 * below the top, with a line above it and a line below it, each stopped short of the circle by a
 * gap. Sizes and paint are set up by initAttributes at construction, and setFirst removes the
 * upper line so the first entry starts at its dot.
 */
package com.belvoto.filemanager.timeline.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.belvoto.R;
import com.belvoto.transfer.utils.CommonUtils;

public class TimeLineAxis extends View {
    private boolean first = false;//根据是否是第一个设置
    private Paint paint;
    private float circleRadius;
    private float lineLength;
    private float gap;

    public TimeLineAxis(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public TimeLineAxis(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs);
    }

    /**
     * 属性提取
     */
    private void initAttributes(AttributeSet attrs) {
        if (attrs == null)
            return;

        final TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.TimeLineAxis);
        try {
            first = attributes.getBoolean(0, false);
        } finally {
            attributes.recycle();
        }
        circleRadius = CommonUtils.dpToPx(getContext(), 4.0F);
        lineLength = CommonUtils.dpToPx(getContext(), 25.0F);
        gap = CommonUtils.dpToPx(getContext(), 4.0F);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(CommonUtils.dpToPx(getContext(), 1.0F));
        paint.setColor(Color.parseColor("#80444444"));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Integer division happens before the float conversion, so a 9-pixel-wide view centres at
        // 4.0.
        final float center = getWidth() / 2;
        if (!first) {
            // The upper line ends radius plus gap above the circle's centre: 25 - (4 + 4) makes it
            // end at 17 dp.
            canvas.drawLine(center, 0, center, lineLength - (circleRadius + gap), paint);
        }
        canvas.drawCircle(center, lineLength, circleRadius, paint);
        // The lower line starts gap below the circle, at 25 + 4 + 4 = 33 dp, and runs to the
        // bottom edge.
        canvas.drawLine(center, lineLength + circleRadius + gap, center, getHeight(), paint);
    }

    public void setFirst(boolean first) {
        this.first = first;
        // postInvalidate only queues a redraw, so this may be called off the UI thread.
        postInvalidate();
    }
}
