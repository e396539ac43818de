/*
 * Answers a peer's APK request. Each named package is looked up with PackageManager and described
 * as an ApkFile with its source path, label, package name, cache key and file size. Packages that
 * cannot be found are skipped because the exception is swallowed, so the result may be shorter
 * than the request. Any that remain replace the manager's peers and are sent to the requester, as
 * found among the room members.
 */
package com.belvoto.transfer.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.belvoto.imageloader.core.CacheKeys;
import com.belvoto.transfer.model.ApkFile;
import com.belvoto.transfer.message.Device;

import java.io.File;
import java.util.ArrayList;

public final class ShareRequestedApksTask implements Runnable {
    final DeviceRoomManager manager;
    final Context context;
    final ArrayList<String> packageNames;
    final Device fromDevice;

    public ShareRequestedApksTask(DeviceRoomManager manager, Context context, ArrayList<String> packageNames, Device fromDevice) {
        this.manager = manager;
        this.context = context;
        this.packageNames = packageNames;
        this.fromDevice = fromDevice;
    }

    @Override
    public final void run() {
        ArrayList<ApkFile> apks = new ArrayList<ApkFile>();
        PackageManager packageManager = this.context.getPackageManager();
        for (int i = 0, size = this.packageNames.size(); i < size; i++) {
            try {
                // getApplicationInfo throws NameNotFoundException for a package that is not
                // installed. The catch below handles it, so only that name is skipped.
                ApplicationInfo appInfo = packageManager.getApplicationInfo(this.packageNames.get(i), 0);
                ApkFile apk = new ApkFile();
                apk.path = appInfo.sourceDir;
                apk.name = appInfo.loadLabel(packageManager).toString();
                apk.packageName = appInfo.packageName;
                apk.label = CacheKeys.buildPackageKey(appInfo.packageName);
                apk.setSize(new File(appInfo.sourceDir).length());
                apks.add(apk);
            } catch (Exception e) {
            }
        }
        if (apks.size() != 0) {
            this.manager.setPeers(apks);
            // findDeviceByUuid may return null, and sendAppListTo then sends nothing.
            this.manager.sendAppListTo(this.context, this.manager.findDeviceByUuid(this.fromDevice.uuid));
        }
    }
}
