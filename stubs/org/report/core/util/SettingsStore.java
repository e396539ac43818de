// Stand-in for the maker's settings store (org.report.core.util.SettingsStore; the same store the code also
// names org.base.core.util.AppConfig and org.common.core.util.PrefUtils): one SharedPreferences file.
package org.report.core.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class SettingsStore {
    private SettingsStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("settings_store", Context.MODE_PRIVATE);
    }

    public static String get(Context context, String key) {
        return getString(context, key, null);
    }

    public static String getString(Context context, String key, String def) {
        try {
            return prefs(context).getString(key, def);
        } catch (ClassCastException e) {
            return def;
        }
    }

    public static long getLong(Context context, String key, long def) {
        try {
            return prefs(context).getLong(key, def);
        } catch (ClassCastException e) {
            return def;
        }
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }
}
