/*
 * Click listener that defers to the activity's exitIfNeeded, which alone decides whether the
 * screen actually exits.
 */
package com.belvoto.transfer;

import android.view.View;

final class RoomExitConfirmListener implements View.OnClickListener {
    final MainActivity activity;

    RoomExitConfirmListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.activity.exitIfNeeded();
    }
}
