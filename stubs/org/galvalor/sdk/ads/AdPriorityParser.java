// Stand-in for the lock-screen SDK's ad layout rules (org.galvalor.sdk.ads.AdPriorityParser; also named
// AdLayoutStrategy with parseLayoutMap/getSourceKey/useWholeLayout, callers point here). The rules come from
// the ad cloud config, which this build does not have: no view types are configured.
package org.galvalor.sdk.ads;

import org.galvalor.stark.nativeads.AdPlatform;
import org.galvalor.stark.nativeads.NativeAd2;
import org.galvalor.stark.nativeads.NativeAdType;

import java.util.HashMap;
import java.util.Map;

public final class AdPriorityParser {
    private AdPriorityParser() {
    }

    public static Map<String, Integer> parseViewTypes(String config) {
        return new HashMap<>();
    }

    public static String getAdKey(AdPlatform platform, NativeAd2 ad) {
        return platform == null ? null : platform.name();
    }

    public static String getAdKey(NativeAdType type, NativeAd2 ad) {
        return type == null ? null : type.name();
    }

    public static boolean useAdLayout(AdPlatform platform, NativeAd2 ad) {
        return false;
    }

    public static boolean useAdLayout(NativeAdType type, NativeAd2 ad) {
        return false;
    }
}
