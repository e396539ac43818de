package org.galvalor.sdk.utils;

import android.content.Context;

/**
 * Int values of the memory-threshold history, kept in the preferences file memory_threshold_pre.
 */
public final class PrefsUtils {
    static final String FILE = "memory_threshold_pre";

    public static int getInt(Context context, String key, int def) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getInt(key, def);
    }

    public static void putInt(Context context, String key, int value) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }
}
