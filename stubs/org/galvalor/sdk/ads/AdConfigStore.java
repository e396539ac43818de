// Stand-in for the lock-screen SDK's ad/cloud config (org.galvalor.sdk.ads.AdConfigStore; its remote part was
// also named "reader", callers point at remoteConfig). The cloud config is not in this build, so every value is
// the caller's default or the SDK's "unset" value (0, "", false).
package org.galvalor.sdk.ads;

import android.content.Context;

import org.galvalor.sdk.config.MemoryConfigStore;

public final class AdConfigStore {
    private static AdConfigStore instance;

    public final Context context;
    public final RemoteConfig remoteConfig = new RemoteConfig();

    private AdConfigStore(Context context) {
        this.context = context;
        reload();
    }

    public static synchronized AdConfigStore getInstance(Context context) {
        if (instance == null) {
            instance = new AdConfigStore(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    // [LOCKER] the local values of cl__charginglocker_ads.prop / cl__acs.prop (newer of files/ and assets/),
    // re-read by reload() when the config updater replaces them (LockScreenSettings.AdsReload/AcsReload).
    private volatile java.util.Properties properties = new java.util.Properties();

    public void reload() {
        properties = MemoryConfigStore.load(context, "cl__charginglocker_ads.prop", "cl__acs.prop");
    }

    public int getInt(String key, int def) {
        return MemoryConfigStore.getInt(properties, key, def);
    }

    public long getLong(String key, long def) {
        return MemoryConfigStore.getLong(properties, key, def);
    }

    public String getViewTypes(int slot) {
        return "";
    }

    public String getLayoutConfig(int slot) {
        return "";
    }

    public String getPlacementId(int slot) {
        return "";
    }

    public long getPlacementTimeout(int slot) {
        return 0L;
    }

    public long getPrefetchTime(int slot) {
        return 0L;
    }

    public boolean isMute(int slot) {
        return false;
    }

    public boolean isClickConfirm(int slot) {
        return false;
    }

    public long getFacebookTimeout(int slot) {
        return 0L;
    }

    public long getAdmobTimeout(int slot) {
        return 0L;
    }

    public long getRequestInterval(int slot) {
        return 0L;
    }

    public int getShowLimit(int slot) {
        return 0;
    }

    /** Remote (cloud) values by key; none here. */
    public static final class RemoteConfig {
        public int getInt(Context context, String key, int def) {
            return def;
        }

        public long getLong(Context context, String key, long def) {
            return def;
        }
    }
}
