package org.galvalor.sdk.settings;

import android.content.Context;

import org.galvalor.sdk.ads.AdConfigStore;
import org.galvalor.sdk.batterylocker.core.BatteryLocker;
import org.galvalor.sdk.batterylocker.main.LockerPrefs;
import org.galvalor.sdk.config.MemoryConfigStore;

/**
 * The app's entry to the lock screen's settings (also named org.galvalor.sdk.core.LockScreenSettings
 * and, obfuscated, org.galvalor.sdk.g.a_2; callers point here).
 */
public final class LockScreenSettings {
    private static LockScreenSettings instance;

    public final Context context;
    public final LockerPrefs config;

    private LockScreenSettings(Context context) {
        this.context = context;
        this.config = LockerPrefs.getInstance(context);
    }

    public static synchronized LockScreenSettings getInstance(Context context) {
        if (instance == null) {
            instance = new LockScreenSettings(context.getApplicationContext());
        }
        return instance;
    }

    /** Turns the lock screen on or off; turning it on while charging shows it at the next screen change. */
    public void setEnabled(boolean enabled) {
        config.setEnabled(enabled);
        BatteryLocker.init(context);
    }

    /** Reloads cl__cg.prop (was LockScreenSettings$1). */
    public static final class CgReload implements Runnable {
        final LockScreenSettings settings;

        public CgReload(LockScreenSettings settings) {
            this.settings = settings;
        }

        @Override
        public void run() {
            MemoryConfigStore.getInstance(settings.context).reload();
        }
    }

    /** Reloads cl__charginglocker_ads.prop (was LockScreenSettings$2). */
    public static final class AdsReload implements Runnable {
        final LockScreenSettings settings;

        public AdsReload(LockScreenSettings settings) {
            this.settings = settings;
        }

        @Override
        public void run() {
            AdConfigStore.getInstance(settings.context).reload();
        }
    }

    /** Reloads cl__acs.prop (was LockScreenSettings$3). */
    public static final class AcsReload implements Runnable {
        final LockScreenSettings settings;

        public AcsReload(LockScreenSettings settings) {
            this.settings = settings;
        }

        @Override
        public void run() {
            AdConfigStore.getInstance(settings.context).reload();
        }
    }
}
