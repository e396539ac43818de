package org.galvalor.sdk.utils;

import android.content.Context;
import android.content.Intent;

import org.galvalor.sdk.activity.DismissActivity;

/**
 * Whether this build can show the charging lock screen: its activity is declared by the app.
 */
public final class LockerUtils {

    public static boolean isSupported(Context context) {
        if (context == null) {
            return false;
        }
        try {
            return new Intent(context, DismissActivity.class).resolveActivityInfo(context.getPackageManager(), 0) != null;
        } catch (Exception e) {
            return false;
        }
    }
}
