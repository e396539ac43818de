package com.belvoto.transfer;

import android.view.View;

/**
 * Opens Wi-Fi settings through startActivityByAction, passing 14.
 */
final class MainActivity$7 implements View.OnClickListener {
    final MainActivity activity;

    MainActivity$7(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.activity.startActivityByAction("android.settings.WIFI_SETTINGS", 14);
    }
}
