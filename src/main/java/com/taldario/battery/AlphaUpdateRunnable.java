/*
 * Applies the animator's current integer value as the alpha of the locker activity's background
 * drawable. It does nothing once the activity is finishing, or when the background view or its
 * drawable is absent.
 */
package com.taldario.battery;

import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;

final class AlphaUpdateRunnable implements Runnable{
    final ValueAnimator animator;
    final LockerActivity$4 listener;

    AlphaUpdateRunnable(LockerActivity$4 l, ValueAnimator a) {
        listener = l;
        animator = a;
    }

    @Override
    public void run() {
        if (listener.activity.backgroundView != null && !listener.activity.isFinishing()) {
            Drawable backgoundDrawable = listener.activity.backgroundView.getBackground();
            if (backgoundDrawable != null) {
                backgoundDrawable.setAlpha((Integer)animator.getAnimatedValue());
            }
        }
    }
}
