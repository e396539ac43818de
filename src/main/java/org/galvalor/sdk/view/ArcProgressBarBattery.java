package org.galvalor.sdk.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import org.galvalor.sdk.utils.ScreenUtil;

/**
 * The battery arc: level in percent with its state label; while charging it pulses (scale, rise,
 * alpha), and a low battery shakes it.
 */
public class ArcProgressBarBattery extends ArcProgressBar {
    public int color = Color.parseColor("#3caf97");
    public ValueAnimator scaleAnimator;
    public ValueAnimator translateAnimator;
    public ValueAnimator alphaAnimator;
    public ValueAnimator shakeAnimator;

    private float scale = 1f;
    private float rise;
    private int alpha = 255;
    private float shake;

    public ArcProgressBarBattery(Context context) {
        this(context, null);
    }

    public ArcProgressBarBattery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public ArcProgressBarBattery setProgress(int percent) {
        super.setProgress(percent);
        return this;
    }

    @Override
    public ArcProgressBarBattery setLabel(String label) {
        super.setLabel(label);
        return this;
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
    protected int arcColor() {
        return (alpha << 24) | (color & 0x00ffffff);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(0, rise);
        canvas.rotate(shake, getWidth() / 2f, getHeight() / 2f);
        // The oval fills the view: draw it smaller by what keeps the pulse peak (1.2x, risen by a 43rd
        // of the screen width, see ChargingView) inside the view.
        float size = Math.min(getWidth(), getHeight());
        float peakRise = ScreenUtil.getScreenWidth(getContext()) / 43;
        float fit = Math.min(1f, Math.min(getWidth(), getHeight() - 2f * peakRise) / (1.2f * size));
        canvas.scale(scale * fit, scale * fit, getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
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
