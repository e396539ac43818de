/*
 * Sends this app's own installed package to one peer on a daemon thread. An ApkFile is filled from
 * the package code path, the app name string, the file length and the icon. It becomes the only
 * peer item and is passed to sendAppListTo, which sends nothing if transfer is disabled or the
 * target device is null.
 */
package com.belvoto.transfer.utils;

import android.content.Context;

import com.belvoto.R;
import com.belvoto.transfer.TheApplication;
import com.belvoto.transfer.model.ApkFile;
import com.belvoto.transfer.message.Device;
import com.belvoto.transfer.network.DaemonThread;

import java.io.File;
import java.util.ArrayList;

public final class ShareOwnApkThread extends DaemonThread {
    final DeviceRoomManager manager;
    final Context context;
    final Device toDevice;

    public ShareOwnApkThread(DeviceRoomManager manager, Context context, Device toDevice) {
        this.manager = manager;
        this.context = context;
        this.toDevice = toDevice;
    }

    @Override
    public final void run() {
        File codeFile = new File(TheApplication.instance.getPackageCodePath());
        ApkFile apk = new ApkFile();
        apk.path = codeFile.getAbsolutePath();
        apk.name = TheApplication.instance.getString(R.string.app_name);
        apk.setSize(codeFile.length());
        apk.icon = CommonUtils.getAppIcon(this.context, "com.belvoto");
        ArrayList<ApkFile> apks = new ArrayList<ApkFile>();
        apks.add(apk);
        this.manager.setPeers(apks);
        this.manager.sendAppListTo(this.context, this.toDevice);
    }
}
