/*
 * Installs a downloaded APK archive only if it looks like a valid update of an installed package.
 * It compares the package name, requires an equal or higher version code, and requires the first
 * signing signature to match. Any failure along the way deletes the archive file. Meant to run off
 * the main thread as a Runnable.
 */
package com.belvoto.transfer.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import java.util.Arrays;

public final class ApkInstallTask implements Runnable {
    private String apkPath;
    public Context context;

    public ApkInstallTask(String apkPath, Context context) {
        this.apkPath = apkPath;
        this.context = context;
    }

    @Override
    public final void run() {
        if (!TextUtils.isEmpty(apkPath)) {
            boolean isValid = false;
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo fetchPackageInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
                // Throws NameNotFoundException if this package is not installed, which sends
                // control to the catch block.
                PackageInfo appPackageInfo = pm.getPackageInfo("com.belvoto", PackageManager.GET_SIGNATURES);

                // A null archive info means the file could not be parsed, and then nothing is
                // installed or deleted.
                if (fetchPackageInfo != null && TextUtils.equals(fetchPackageInfo.packageName, appPackageInfo.packageName) &&
                        fetchPackageInfo.versionCode >= appPackageInfo.versionCode) {
                    Signature[] systemSignatures = appPackageInfo.signatures;
                    // If the installed package reports no signatures, the else branch accepts the
                    // archive on name and version alone.
                    if (systemSignatures != null && systemSignatures.length > 0) {
                        Signature[] currentSignatures = fetchPackageInfo.signatures;
                        if (currentSignatures != null && currentSignatures.length != 0) {
                            // Only the first signature of each package is compared, byte by byte.
                            byte[] currentCipher = currentSignatures[0].toByteArray();
                            byte[] systemCipher = systemSignatures[0].toByteArray();
                            if (Arrays.equals(currentCipher, systemCipher)) {
                                isValid = true;
                            }
                        }
                    } else {
                        isValid = true;
                    }
                }
                // A failed check leaves the file in place; only an exception deletes it.
                if (isValid) {
                    FileUtils.installApk(context, apkPath);
                }
            } catch (Exception e) {
                // Any exception, including a missing "com.belvoto" package, deletes the archive.
                FileUtils.deleteFile(apkPath);
            }
        }
    }
}
