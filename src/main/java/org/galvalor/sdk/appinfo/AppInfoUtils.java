/*
 * Reads the running app's display label from PackageManager using its own package name. It also
 * defines AppEntry, whose selected flag is the only thing AppEntryComparator sorts on.
 */
package org.galvalor.sdk.appinfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import javax.security.auth.x500.X500Principal;

public final class AppInfoUtils {
    private static final X500Principal debugPrincipal = new X500Principal("CN=Android Debug,O=Android,C=US");

    public static String getAppLabel(Context context) {
        String str = "";
        // A null context skips every PackageManager call and returns the empty string; otherwise
        // the label is read from the app's own ApplicationInfo.
        if (context != null) {
            ApplicationInfo applicationInfo;
            PackageManager packageManager = null;
            try {
                packageManager = context.getApplicationContext().getPackageManager();
                applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException unused) {
                applicationInfo = null;
            }
            str = (String) packageManager.getApplicationLabel(applicationInfo);
        }
        return str;
    }

    public final static class AppEntry {
        boolean selected;
    }
}
