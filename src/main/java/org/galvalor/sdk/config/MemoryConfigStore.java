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
        Properties loaded = new Properties();
        InputStream in = null;
        try {
            in = ResourceUtils.openInputStream(context, FILE);
            loaded.load(in);
        } catch (Exception ignored) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
        properties = loaded;
    }

    public int getInt(String key, int def) {
        try {
            return Integer.parseInt(properties.getProperty(key, String.valueOf(def)).trim());
        } catch (Exception e) {
            return def;
        }
    }

    public long getLong(String key, long def) {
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
