package com.belvoto.transfer;

import android.content.Context;
import android.view.View;

import com.belvoto.transfer.message.Device;
import com.belvoto.transfer.message.RequestApkMessage;
import com.belvoto.transfer.utils.DeviceRoomManager;

/**
 * A device with lastHistoryId 1 opens its chat. Any other device gets RequestApkMessage with 0,
 * but only while the room's copy has a connection. RoomSendAppListener sends 1 instead.
 */
final class RoomDeviceClickListener implements View.OnClickListener {
    final MainActivity activity;
    final Device val$device;

    RoomDeviceClickListener(MainActivity mainActivity, Device device) {
        this.activity = mainActivity;
        this.val$device = device;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        if (this.val$device.lastHistoryId == 1) {
            this.activity.openDeviceChat(this.val$device);
        } else {
            DeviceRoomManager manager = this.activity.transferManager;
            Device device = this.val$device;
            Context context = this.activity.appContext;
            Device roomDevice = manager.resolveConnectedDevice(device);
            if (roomDevice.connection != null) {
                roomDevice.sendMessage(new RequestApkMessage(0, Device.createLocal(context), device));
            }
        }
    }
}
