/*
 * Disconnects the captured device through the activity's transferManager when the dialog it is
 * attached to is cancelled, for example with the back key.
 */
package com.belvoto.transfer;

import android.content.DialogInterface;

import com.belvoto.transfer.message.Device;

final class RoomCancelDisconnectListener implements DialogInterface.OnCancelListener {
    final MainActivity activity;
    final Device device;

    RoomCancelDisconnectListener(MainActivity mainActivity, Device device) {
        this.activity = mainActivity;
        this.device = device;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        this.activity.transferManager.disconnectDevice(this.device);
    }
}
