package com.belvoto.transfer;

import android.content.Context;
import android.view.View;

import com.belvoto.transfer.message.Device;
import com.belvoto.transfer.message.RequestApkMessage;
import com.belvoto.transfer.utils.DeviceRoomManager;

/**
 * Sends RequestApkMessage with 1 through the room's copy of the device. Nothing is sent when that
 * device has no connection; MainActivity$3 sends 0.
 */
final class MainActivity$24 implements View.OnClickListener {
    final MainActivity activity;
    final Device val$device;

    MainActivity$24(MainActivity mainActivity, Device device) {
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
