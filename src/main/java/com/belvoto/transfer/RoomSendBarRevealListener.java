/*
 * Animation listener that makes the given view visible as soon as the animation starts, so the
 * view shows for the whole reveal; end and repeat do nothing.
 */
package com.belvoto.transfer;

import android.view.View;
import android.view.animation.Animation;

final class RoomSendBarRevealListener implements Animation.AnimationListener {
    final MainActivity activity;
    final View view;

    RoomSendBarRevealListener(MainActivity mainActivity, View view) {
        this.activity = mainActivity;
        this.view = view;
    }

    @Override // android.view.animation.Animation.AnimationListener
    public final void onAnimationStart(Animation animation) {
        // Without this the view would stay hidden, if it was hidden before, and the animation
        // would play invisibly.
        this.view.setVisibility(View.VISIBLE);
    }

    @Override // android.view.animation.Animation.AnimationListener
    public final void onAnimationEnd(Animation animation) {
    }

    @Override // android.view.animation.Animation.AnimationListener
    public final void onAnimationRepeat(Animation animation) {
    }
}
