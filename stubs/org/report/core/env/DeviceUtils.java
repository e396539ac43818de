// Stand-in for the maker's org.report.core.env.DeviceUtils: the device's ANDROID_ID.
package org.report.core.env;

import android.content.Context;
import android.provider.Settings;

public final class DeviceUtils {
    private DeviceUtils() {
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
