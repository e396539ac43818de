/*
 * Once the animation it listens to ends, it springs the given property of the swipe layout from
 * the stored value back to 0 with a bounce.
 */
package org.galvalor.sdk.fragment.charginglocker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.util.Property;
import android.view.animation.BounceInterpolator;

import org.galvalor.sdk.view.SwipeBackLayout;

public final class BounceAnimListener extends AnimatorListenerAdapter {

    final BatteryLockerPresenter presenter;

    final SwipeBackLayout layout;

    final Property property;

    final int value;

    public BounceAnimListener(BatteryLockerPresenter presenter, SwipeBackLayout layout,
            Property property, int value) {
        super();
        this.presenter = presenter;
        this.layout = layout;
        this.property = property;
        this.value = value;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // Runs for 600 ms from value to 0, so the layout settles at the zero position after
        // bouncing.
        ObjectAnimator anim = ObjectAnimator
                .ofFloat(layout, property,
                        value, 0);
        anim.setDuration(600L);
        anim.setInterpolator(
                new BounceInterpolator());
        anim.start();
    }
}
