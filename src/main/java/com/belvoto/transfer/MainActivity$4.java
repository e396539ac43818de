package com.belvoto.transfer;

import android.view.View;

/**
 * Click handler that delegates to exitIfNeeded on the activity.
 */
final class MainActivity$4 implements View.OnClickListener {
    final MainActivity activity;

    MainActivity$4(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.activity.exitIfNeeded();
    }
}
