// Stand-in for the maker's org.report.core.util.NetworkUtils: network state as a byte (0 none, 1 Wi-Fi, 2 other).
package org.report.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    public static byte getNetworkState(Context context) {
        try {
            final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return 0;
            }
            return info.getType() == ConnectivityManager.TYPE_WIFI ? (byte) 1 : (byte) 2;
        } catch (Exception e) {
            return 0;
        }
    }
}
