// Stand-in for the maker's package-version helper. One class for org.shared.core.util.PackageHelper and
// org.base.core.util.DocTypeFilter.getPackageVersion/getVersionCode (callers point here).
package org.shared.core.util;

import android.content.Context;

public final class PackageHelper {
    private PackageHelper() {
    }

    /** versionCode of an installed package, -1 when it is not installed. */
    public static int getVersionCode(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (Exception e) {
            return -1;
        }
    }

    /** versionCode of this app. */
    public static int getVersionCode(Context context) {
        return getVersionCode(context, context.getPackageName());
    }
}
