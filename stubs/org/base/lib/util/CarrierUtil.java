// Stand-in for the maker's org.base.lib.util.CarrierUtil: the SIM operator code (MCC+MNC), "" when unknown.
package org.base.lib.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public final class CarrierUtil {
    private CarrierUtil() {
    }

    public static String getOperatorCode(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String code = tm == null ? null : tm.getSimOperator();
            return code == null ? "" : code;
        } catch (Exception e) {
            return "";
        }
    }
}
