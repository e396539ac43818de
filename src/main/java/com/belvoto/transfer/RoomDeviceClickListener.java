package com.belvoto.transfer;

import android.view.View;

import com.belvoto.transfer.message.Device;
import com.belvoto.transfer.message.RequestApkMessage;

/**
 * A device with lastHistoryId 1 opens its chat. Any other device gets RequestApkMessage with 0,
 * but only while the room's copy has a connection. RoomSendAppListener sends 1 instead.
 */
final class RoomDeviceClickListener implements View.OnClickListener {
    final MainActivity activity;
    final Device device;

    RoomDeviceClickListener(MainActivity mainActivity, Device device) {
        this.activity = mainActivity;
        this.device = device;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        if (this.device.lastHistoryId == 1) {
            this.activity.openDeviceChat(this.device);
        } else {
            Device roomDevice = this.activity.transferManager.resolveConnectedDevice(this.device);
            if (roomDevice.connection != null) {
                roomDevice.sendMessage(new RequestApkMessage(0, Device.createLocal(this.activity.appContext), this.device));
            }
        }
    }
}
