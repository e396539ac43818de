// Stand-in for the maker's ad SDK (org.galvalor.stark.nativeads.NativeAdData): the texts and images of an ad.
package org.galvalor.stark.nativeads;

import java.util.HashMap;
import java.util.Map;

public class NativeAdData {
    public String title;
    public String text;
    public String callToAction;
    public Image mainImage;
    public Image iconImage;
    private final Map<String, Object> extras = new HashMap<>();

    public Map<String, Object> getExtras() {
        return extras;
    }

    public static class Image {
        public String url;
    }
}
