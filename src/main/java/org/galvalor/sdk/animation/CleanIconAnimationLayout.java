package org.galvalor.sdk.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belvoto.R;

/**
 * The boost animation: the fan icon spins while a halo pulses; when the spin ends the callback
 * hears that the clean has finished.
 */
public class CleanIconAnimationLayout extends FrameLayout {
    public ImageView iconView;
    public View haloView;
    public ObjectAnimator iconAnimator;
    public ObjectAnimator haloAnimator;
    /** The animator whose end finishes the clean (the icon's spin). */
    public ValueAnimator animator;
    private CallBack callBack;

    public CleanIconAnimationLayout(Context context) {
        this(context, null);
    }

    public CleanIconAnimationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.charginglocker_clean_icon_animation_layout, this);
        iconView = (ImageView) findViewById(R.id.clean_icon);
        haloView = findViewById(R.id.clean_halo);
        iconAnimator = ObjectAnimator.ofFloat(iconView, View.ROTATION, 0f, 1080f);
        iconAnimator.setDuration(2000L);
        iconAnimator.setInterpolator(new LinearInterpolator());
        iconAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationStart(Animator animation) {
                cancelled = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled && callBack != null) {
                    callBack.onCleanFinished();
                }
            }
        });
        haloAnimator = ObjectAnimator.ofFloat(haloView, View.ALPHA, 1f, 0.2f, 1f);
        haloAnimator.setDuration(1000L);
        haloAnimator.setRepeatCount(1);
        animator = iconAnimator;
    }

    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }

    public interface CallBack {
        void onCleanFinished();
    }
}
