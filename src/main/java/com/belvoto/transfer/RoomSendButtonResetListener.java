/*
 * When the animator ends and the activity's bottomState is still 1, it sets the send button's text
 * back to send and hides the send icon.
 */
package com.belvoto.transfer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.belvoto.R;

final class RoomSendButtonResetListener extends AnimatorListenerAdapter {
    final MainActivity activity;

    RoomSendButtonResetListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public final void onAnimationEnd(Animator animator) {
        // The state is checked at the end, so a state change during the animation leaves the
        // button as it is.
        if (this.activity.bottomState == 1) {
            this.activity.sendButton.setText(R.string.send);
            this.activity.sendIcon.setVisibility(View.GONE);
        }
    }
}
