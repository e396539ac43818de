package com.belvoto.transfer;

import android.view.View;

import com.belvoto.transfer.message.Device;

/**
 * Disconnects the captured device on click. RoomCancelDisconnectListener does the same when a
 * dialog is cancelled.
 */
final class RoomDisconnectListener implements View.OnClickListener {
    final MainActivity activity;
    final Device device;

    RoomDisconnectListener(MainActivity mainActivity, Device device) {
        this.activity = mainActivity;
        this.device = device;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.activity.transferManager.disconnectDevice(this.device);
    }
}
