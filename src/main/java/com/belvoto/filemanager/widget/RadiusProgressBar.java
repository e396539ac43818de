/*
 * Horizontal progress bar drawn as a single rounded rectangle whose width is the given percentage
 * of the view's width. setProgress and onSizeChanged both recompute progressWidth, so a value set
 * before layout is scaled once the size is known.
 */
package com.belvoto.filemanager.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.belvoto.R;

/**
 * 圆角进度条
 */
public class RadiusProgressBar extends View {
    /**
     * Set by onSizeChanged; both stay zero until the view is first laid out.
     */
    private int viewWidth, viewHeight;
    private int progress;
    private int progressWidth;
    private int progressColor;
    private float cornerRadius;
    private Paint paint;
    private RectF rect;

    public RadiusProgressBar(Context context) {
        this(context, null);
    }

    public RadiusProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RadiusProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Index 0 is the fill colour, with a fixed default; index 1 is the corner radius, which
        // defaults to 0 for square corners.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.RadiusProgressBar);
        progressColor = attributes.getColor(0, Color.parseColor("#4B7BFC"));
        cornerRadius = attributes.getDimension(1, 0);
        attributes.recycle();

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(progressColor);
        rect = new RectF();
    }

    public void setProgressColor(int color) {
        progressColor = color;
        paint.setColor(color);
        invalidate();
    }

    public void setProgress(int progress) {
        // Progress is a percentage: 40 on a 300-pixel-wide view gives (int)(0.4 * 300) = 120
        // pixels.
        progressWidth = (int) (1.0f * progress / 100 * viewWidth);
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only the filled part is drawn, starting at the left edge; there is no background track.
        rect.set(0, 0, progressWidth, viewHeight);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.viewHeight = h;
        this.viewWidth = w;
        this.progressWidth = (int) (1.0f * progress / 100 * viewWidth);
    }
}
