// Stand-in for the maker's org.base.core.util.DeviceInfo: device identifiers for the registration request
// (null where the system gives none or refuses).
package org.base.core.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.report.core.env.DeviceUtils;

public final class DeviceInfo {
    private DeviceInfo() {
    }

    private static TelephonyManager tm(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getDeviceId(Context context) {
        try {
            return tm(context).getDeviceId();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getSubscriberId(Context context) {
        try {
            return tm(context).getSubscriberId();
        } catch (Exception e) {
            return null;
        }
    }

    /** The ANDROID_ID (one implementation: org.report.core.env.DeviceUtils). */
    public static String getHardwareId(Context context) {
        try {
            return DeviceUtils.getAndroidId(context);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getSystemInfo() {
        return Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT;
    }
}
