// Stand-in for the maker's getSystemService guard. One class for org.base.core.util.ServiceUtils.getService,
// org.common.base.utils.ServiceUtils, org.common.lib.utils.ServiceUtils and
// org.support.util.os.SystemServiceUtils (callers point here).
package org.common.lib.utils;

import android.content.Context;

public final class ServiceUtils {
    private ServiceUtils() {
    }

    /** context.getSystemService(name), or null when the lookup throws. */
    public static Object getSystemService(Context context, String name) {
        try {
            return context.getSystemService(name);
        } catch (Exception e) {
            return null;
        }
    }
}
