/*
 * Asks a peer for the APKs of the given apps. One RequestApkMessage is built from this device to
 * the target, listing each app's package name in list order. It is sent over the text channel
 * chosen by resolveConnectedDevice, which may belong to another peer such as the host. If no
 * device with a channel is found, nothing is sent.
 */
package com.belvoto.transfer.utils;

import com.belvoto.transfer.TheApplication;
import com.belvoto.transfer.message.AppListMessage;
import com.belvoto.transfer.message.Device;
import com.belvoto.transfer.message.RequestApkMessage;

import java.util.ArrayList;

public final class RequestApksTask implements Runnable {
    final DeviceRoomManager manager;
    final Device device;
    final ArrayList<AppListMessage.AppInfo> apps;

    public RequestApksTask(DeviceRoomManager manager, Device device, ArrayList<AppListMessage.AppInfo> apps) {
        this.manager = manager;
        this.device = device;
        this.apps = apps;
    }

    @Override
    public final void run() {
        RequestApkMessage request = new RequestApkMessage();
        request.fromDevice = Device.createLocal(TheApplication.instance);
        request.toDevice = this.device;
        for (int j = 0, size = this.apps.size(); j < size; j++) {
            request.requestPackageNames.add(this.apps.get(j).packageName);
        }
        Device roomDevice = this.manager.resolveConnectedDevice(this.device);
        if (roomDevice.connection != null) {
            roomDevice.sendMessage(request);
        }
    }
}
