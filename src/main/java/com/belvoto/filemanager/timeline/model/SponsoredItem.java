package com.belvoto.filemanager.timeline.model;

import com.facebook.ads.NativeAd;

import java.util.List;

/**
 * Timeline item holding sponsored native ads.
 */
public final class SponsoredItem extends TimelineItem {
    /**
     * Ads for one sponsored slot; this class never assigns the list, so it is null until a caller
     * sets it.
     */
    public List<NativeAd> ads;

    public SponsoredItem() {
        // Fixed label that tells sponsored slots apart from regular entries.
        label = "SPONSORED";
    }
}
