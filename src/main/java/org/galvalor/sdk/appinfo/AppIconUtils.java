/*
 * Looks up an installed package's icon through the application context's PackageManager, and
 * returns null instead of throwing when the lookup fails for any reason.
 */
package org.galvalor.sdk.appinfo;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class AppIconUtils {

    public static Drawable getAppIcon(Context context, String str) {
        Drawable drawable = null;
        try {
            drawable = context.getApplicationContext().getPackageManager().getApplicationIcon(str);
        } catch (Exception unused) {
        }
        return drawable;
    }
}
