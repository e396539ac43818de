package com.belvoto.transfer;

import android.content.Context;
import android.view.View;

import com.belvoto.transfer.message.Device;
import com.belvoto.transfer.message.RequestApkMessage;
import com.belvoto.transfer.utils.DeviceRoomManager;

/**
 * Sends RequestApkMessage with 1 through the room's copy of the device. Nothing is sent when that
 * device has no connection; RoomDeviceClickListener sends 0.
 */
final class RoomSendAppListener implements View.OnClickListener {
    final MainActivity activity;
    final Device val$device;

    RoomSendAppListener(MainActivity mainActivity, Device device) {
        this.activity = mainActivity;
        this.val$device = device;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        DeviceRoomManager manager = this.activity.transferManager;
        Device device = this.val$device;
        Context context = this.activity.appContext;
        Device roomDevice = manager.resolveConnectedDevice(device);
        if (roomDevice.connection != null) {
            roomDevice.sendMessage(new RequestApkMessage(1, Device.createLocal(context), device));
        }
    }
}
