package com.belvoto.transfer;

import android.view.View;

import com.belvoto.transfer.message.Device;
import com.belvoto.transfer.message.RequestApkMessage;

/**
 * Sends RequestApkMessage with 1 through the room's copy of the device. Nothing is sent when that
 * device has no connection; RoomDeviceClickListener sends 0.
 */
final class RoomSendAppListener implements View.OnClickListener {
    final MainActivity activity;
    final Device device;

    RoomSendAppListener(MainActivity mainActivity, Device device) {
        this.activity = mainActivity;
        this.device = device;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Device roomDevice = this.activity.transferManager.resolveConnectedDevice(this.device);
        if (roomDevice.connection != null) {
            roomDevice.sendMessage(new RequestApkMessage(1, Device.createLocal(this.activity.appContext), this.device));
        }
    }
}
