// Stand-in for the maker's ad SDK (org.galvalor.stark.nativeads.AdRequestOptions + Builder): request settings.
package org.galvalor.stark.nativeads;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AdRequestOptions {
    public final boolean isMute;
    public final long prefetch;
    public final boolean clickConfirm;
    public final Map<AdPlatform, Long> platformTimeouts;

    AdRequestOptions(Builder b) {
        isMute = b.isMute;
        prefetch = b.prefetch;
        clickConfirm = b.clickConfirm;
        platformTimeouts = new LinkedHashMap<>(b.platforms);
    }

    public static final class Builder {
        public boolean isMute;
        public long prefetch;
        public boolean clickConfirm;
        final Map<AdPlatform, Long> platforms = new LinkedHashMap<>();

        public Builder addPlatform(AdPlatform platform, long timeout) {
            platforms.put(platform, timeout);
            return this;
        }

        public AdRequestOptions build() {
            return new AdRequestOptions(this);
        }
    }
}
