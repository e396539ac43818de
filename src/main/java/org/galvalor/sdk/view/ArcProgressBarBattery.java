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
 * The battery arc: level in percent with its state label; while charging it pulses (scale, rise,
 * alpha), and a low battery shakes it.
 */
public class ArcProgressBarBattery extends View {
    public int mode;
    public int color = Color.parseColor("#3caf97");
    /** Share of the arc drawn, 0..1. */
    public float progress = 1f;
    public ValueAnimator animator;
    public ValueAnimator scaleAnimator;
    public ValueAnimator translateAnimator;
    public ValueAnimator alphaAnimator;
    public ValueAnimator shakeAnimator;

    private int percent;
    private String label = "";
    private float scale = 1f;
    private float rise;
    private int alpha = 255;
    private float shake;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public ArcProgressBarBattery(Context context) {
        this(context, null);
    }

    public ArcProgressBarBattery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArcProgressBarBattery setProgress(int percent) {
        this.percent = Math.max(0, Math.min(100, percent));
        return this;
    }

    public ArcProgressBarBattery setLabel(String label) {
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

    /** Stops the pulse loops and puts the arc back at rest. */
    public void stopAnimations() {
        cancel(scaleAnimator);
        cancel(translateAnimator);
        cancel(alphaAnimator);
        scale = 1f;
        rise = 0f;
        alpha = 255;
        postInvalidate();
    }

    /** Stops every animation (the lock screen is closing). */
    public void stop() {
        stopAnimations();
        cancel(shakeAnimator);
        cancel(animator);
    }

    private static void cancel(ValueAnimator a) {
        if (a != null) {
            a.removeAllUpdateListeners();
            a.cancel();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0) {
            return;
        }
        canvas.save();
        canvas.translate(0, rise);
        canvas.rotate(shake, getWidth() / 2f, getHeight() / 2f);
        canvas.scale(scale, scale, getWidth() / 2f, getHeight() / 2f);
        float stroke = size / 14f;
        float left = (getWidth() - size) / 2f + stroke;
        float top = (getHeight() - size) / 2f + stroke;
        oval.set(left, top, left + size - 2 * stroke, top + size - 2 * stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(stroke);
        paint.setColor(0x44ffffff);
        canvas.drawArc(oval, 135f, 270f, false, paint);
        paint.setColor(color);
        paint.setAlpha(alpha);
        canvas.drawArc(oval, 135f, 270f * percent / 100f * progress, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size / 4.5f);
        canvas.drawText(percent + "%", getWidth() / 2f, getHeight() / 2f + size / 14f, paint);
        paint.setTextSize(size / 10f);
        canvas.drawText(label, getWidth() / 2f, oval.bottom, paint);
        canvas.restore();
    }

    /** Shake angle (was ArcProgressBarBattery$1). */
    public static final class ShakeListener implements ValueAnimator.AnimatorUpdateListener {
        final ArcProgressBarBattery bar;

        public ShakeListener(ArcProgressBarBattery bar) {
            this.bar = bar;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            bar.shake = (Float) animation.getAnimatedValue();
            bar.invalidate();
        }
    }

    /** Pulse scale (was ArcProgressBarBattery$2). */
    public static final class ScaleListener implements ValueAnimator.AnimatorUpdateListener {
        final ArcProgressBarBattery bar;

        public ScaleListener(ArcProgressBarBattery bar) {
            this.bar = bar;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            bar.scale = (Float) animation.getAnimatedValue();
            bar.invalidate();
        }
    }

    /** Pulse rise (was ArcProgressBarBattery$3). */
    public static final class TranslateListener implements ValueAnimator.AnimatorUpdateListener {
        final ArcProgressBarBattery bar;

        public TranslateListener(ArcProgressBarBattery bar) {
            this.bar = bar;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            bar.rise = (Float) animation.getAnimatedValue();
            bar.invalidate();
        }
    }

    /** Pulse alpha (was ArcProgressBarBattery$4). */
    public static final class AlphaListener implements ValueAnimator.AnimatorUpdateListener {
        final ArcProgressBarBattery bar;

        public AlphaListener(ArcProgressBarBattery bar) {
            this.bar = bar;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            bar.alpha = (int) (float) (Float) animation.getAnimatedValue();
            bar.invalidate();
        }
    }
}
