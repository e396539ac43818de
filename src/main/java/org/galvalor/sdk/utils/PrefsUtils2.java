package org.galvalor.sdk.utils;

import android.content.Context;

/**
 * Counters and time stamps of the lock screen (prompt intervals, show counts, boost times).
 */
public final class PrefsUtils2 {
    static final String FILE = "charginglocker_pref";

    public static int getInt(Context context, String key) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getInt(key, 0);
    }

    public static void putInt(Context context, String key, int value) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key, long def) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getLong(key, def);
    }

    public static void putLong(Context context, String key, long value) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putLong(key, value).apply();
    }
}
