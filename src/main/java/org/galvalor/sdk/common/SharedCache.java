package org.galvalor.sdk.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Values shared by the lock screen's parts while it is shown; cleared when it closes.
 */
public final class SharedCache {
    private static final SharedCache INSTANCE = new SharedCache();

    public final Map<String, Object> cache = new HashMap<>();

    public static SharedCache getInstance() {
        return INSTANCE;
    }
}
