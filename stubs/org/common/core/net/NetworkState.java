// Stand-in for the maker's org.common.core.net.NetworkState: class of the active network as DownloadItem reads
// it: 0 none, 1 = 2G, 2 = 3G, 3 = 4G or newer mobile, 9 = Wi-Fi/Ethernet. (Codes inferred from DownloadItem's
// flags: Wi-Fi-only is the lowest flag bit; the maker's exact codes are not in the repo.)
package org.common.core.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public final class NetworkState {
    private NetworkState() {
    }

    public static int getType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return 0;
            }
            if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
                return 9;
            }
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return 1;
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_NR:
                    return 3;
                default:
                    return 2;
            }
        } catch (Exception e) {
            return 0;
        }
    }
}
