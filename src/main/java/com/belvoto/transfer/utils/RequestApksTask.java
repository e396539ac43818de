package com.belvoto.transfer.utils;

import com.belvoto.transfer.TheApplication;
import com.belvoto.transfer.message.AppListMessage;
import com.belvoto.transfer.message.Device;
import com.belvoto.transfer.message.RequestApkMessage;

import java.util.ArrayList;

/**
 * Builds a request naming each app's package and sends it over the connection chosen by
 * resolveConnectedDevice. Nothing is sent if the resolved device has no connection.
 */
public final class RequestApksTask implements Runnable {
    final DeviceRoomManager manager;
    final Device device;
    final ArrayList apps;

    public RequestApksTask(DeviceRoomManager manager, Device device, ArrayList apps) {
        this.manager = manager;
        this.device = device;
        this.apps = apps;
    }

    @Override
    public final void run() {
        RequestApkMessage localRequestApkMessage = new RequestApkMessage();
        localRequestApkMessage.fromDevice = Device.createLocal(TheApplication.instance);
        localRequestApkMessage.toDevice = this.device;
        ArrayList<String> localArrayList = localRequestApkMessage.requestPackageNames;
        for (int j = 0, size = this.apps.size(); j < size; j++) {
            AppListMessage.AppInfo localAppInfo = (AppListMessage.AppInfo) this.apps.get(j);
            localArrayList.add(localAppInfo.packageName);
        }
        Device localDevice = this.manager.resolveConnectedDevice(this.device);
        if (localDevice.connection != null) {
            localDevice.sendMessage(localRequestApkMessage);
        }
    }
}
