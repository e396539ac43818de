/*
 * Opens the system wireless settings through startActivityByAction, passing 15 where
 * RoomWifiSettingsListener passes 14.
 */
package com.belvoto.transfer;

import android.view.View;

final class RoomWirelessSettingsListener implements View.OnClickListener {
    final MainActivity activity;

    RoomWirelessSettingsListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.activity.startActivityByAction("android.settings.WIRELESS_SETTINGS", 15);
    }
}
