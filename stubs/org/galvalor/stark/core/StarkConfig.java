// Stand-in for the maker's ad SDK cloud config (org.galvalor.stark.core.StarkConfig): the config is not in this
// build, so getInt gives the caller's default and the watched-package list is empty.
package org.galvalor.stark.core;

import android.content.Context;

public final class StarkConfig {
    private static StarkConfig instance;

    private StarkConfig() {
    }

    public static synchronized StarkConfig getInstance(Context context) {
        if (instance == null) {
            instance = new StarkConfig();
        }
        return instance;
    }

    public int getInt(String key, int def) {
        return def;
    }

    public String getPackages() {
        return "";
    }
}
