package org.galvalor.sdk.config;

import android.content.Context;

import java.io.InputStream;
import java.util.Properties;

import org.base.core.utils.ResourceUtils;

/**
 * The lock screen's config file cl__cg.prop (the newer of files/ and assets/, replaced by the
 * config updater). Plain keys give the local defaults; remoteConfig reads the updater's keys
 * (also named provider; callers point here).
 */
public final class MemoryConfigStore {
    static final String FILE = "cl__cg.prop";
    private static MemoryConfigStore instance;

    public final Context context;
    public final RemoteConfig remoteConfig = new RemoteConfig();
    /** Upper bound of the refresh delay read from "BauSLJ7", in ms. */
    public long maxDelay = 5000L;
    private volatile Properties properties = new Properties();

    private MemoryConfigStore(Context context) {
        this.context = context;
        reload();
    }

    public static synchronized MemoryConfigStore getInstance(Context context) {
        if (instance == null) {
            instance = new MemoryConfigStore(context.getApplicationContext());
        }
        return instance;
    }

    public void reload() {
        properties = load(context, FILE);
    }

    /** The named files (each the newer of files/ and assets/) read into one table; a missing file adds nothing. */
    public static Properties load(Context context, String... names) {
        Properties loaded = new Properties();
        for (String name : names) {
            try (InputStream in = ResourceUtils.openInputStream(context, name)) {
                loaded.load(in);
            } catch (Exception ignored) {
            }
        }
        return loaded;
    }

    public int getInt(String key, int def) {
        return getInt(properties, key, def);
    }

    public long getLong(String key, long def) {
        return getLong(properties, key, def);
    }

    /** The value of key, or def when it is missing or no number. */
    public static int getInt(Properties properties, String key, int def) {
        try {
            return Integer.parseInt(properties.getProperty(key, String.valueOf(def)).trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static long getLong(Properties properties, String key, long def) {
        try {
            return Long.parseLong(properties.getProperty(key, String.valueOf(def)).trim());
        } catch (Exception e) {
            return def;
        }
    }

    /** 0 interstitial, 1 banner, other: by charging state. */
    public int getAdType() {
        return getInt("ad.type", 2);
    }

    public final class RemoteConfig {
        public int getInt(Context context, String key, int def) {
            return MemoryConfigStore.this.getInt(key, def);
        }

        public long getLong(Context context, String key, long def) {
            return MemoryConfigStore.this.getLong(key, def);
        }
    }
}
