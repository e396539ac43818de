package org.galvalor.sdk.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A 270-degree arc showing a percentage with its label below; the arc turns red at or above the
 * threshold (mode 0).
 */
public class ArcProgressBar extends View {
    public int threshold;
    public int mode;
    protected int percent;
    protected String label = "";
    /** Share of the arc drawn, 0..1 (animated by reset()). */
    public float progress = 1f;
    public ValueAnimator animator;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final RectF oval = new RectF();

    public ArcProgressBar(Context context) {
        this(context, null);
    }

    public ArcProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArcProgressBar setProgress(int percent) {
        this.percent = Math.max(0, Math.min(100, percent));
        return this;
    }

    public ArcProgressBar setLabel(String label) {
        if (label != null) {
            this.label = label;
        }
        return this;
    }

    public int getProgress() {
        return percent;
    }

    public String getLabel() {
        return label;
    }

    public void refresh() {
        postInvalidate();
    }

    /** Sweeps the arc again from empty to its value. */
    public void reset() {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(600L);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    protected int arcColor() {
        return mode == 0 && threshold > 0 && percent >= threshold ? Color.parseColor("#ff5b5b") : Color.WHITE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0) {
            return;
        }
        float stroke = size / 14f;
        float left = (getWidth() - size) / 2f + stroke;
        float top = (getHeight() - size) / 2f + stroke;
        oval.set(left, top, left + size - 2 * stroke, top + size - 2 * stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(stroke);
        paint.setColor(0x44ffffff);
        canvas.drawArc(oval, 135f, 270f, false, paint);
        paint.setColor(arcColor());
        canvas.drawArc(oval, 135f, 270f * percent / 100f * progress, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size / 4.5f);
        canvas.drawText(percent + "%", getWidth() / 2f, getHeight() / 2f + size / 14f, paint);
        paint.setTextSize(size / 10f);
        canvas.drawText(label, getWidth() / 2f, oval.bottom, paint);
    }
}
