// Stand-in for the maker's org.report.core.util.ChannelUtils: the install channel id, read from the
// application's meta-data "channel" when present.
package org.report.core.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class ChannelUtils {
    private ChannelUtils() {
    }

    public static String getChannelId(Context context) {
        try {
            final ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (ai.metaData != null && ai.metaData.get("channel") != null) {
                return String.valueOf(ai.metaData.get("channel"));
            }
        } catch (Exception e) {
        }
        return "";
    }
}
