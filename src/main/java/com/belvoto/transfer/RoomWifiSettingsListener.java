/*
 * Opens the system Wi-Fi settings through startActivityByAction, passing 14 where
 * RoomWirelessSettingsListener passes 15.
 */
package com.belvoto.transfer;

import android.view.View;

final class RoomWifiSettingsListener implements View.OnClickListener {
    final MainActivity activity;

    RoomWifiSettingsListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.activity.startActivityByAction("android.settings.WIFI_SETTINGS", 14);
    }
}
