package org.galvalor.sdk.utils;

import android.os.Build;

/**
 * Devices whose camera app needs a fresh task to open from the lock screen.
 */
public final class DeviceUtils {

    public static boolean isSpecialDevice() {
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        return maker.contains("xiaomi") || maker.contains("meizu");
    }
}
