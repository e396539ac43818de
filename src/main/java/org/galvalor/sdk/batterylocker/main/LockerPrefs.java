package org.galvalor.sdk.batterylocker.main;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored on/off switch of the charging lock screen (off until the user turns it on).
 */
public final class LockerPrefs {
    private static LockerPrefs instance;
    private final SharedPreferences prefs;

    private LockerPrefs(Context context) {
        prefs = context.getSharedPreferences("charginglocker_settings", Context.MODE_PRIVATE);
    }

    public static synchronized LockerPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new LockerPrefs(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isEnabled() {
        return prefs.getBoolean("locker_enabled", false);
    }

    public void setEnabled(boolean enabled) {
        prefs.edit().putBoolean("locker_enabled", enabled).apply();
    }
}
