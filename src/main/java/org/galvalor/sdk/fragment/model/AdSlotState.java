/*
 * Holds one native ad with its start and end times; setAd swaps the ad and zeroes both times, so
 * timing restarts for each new ad.
 */
package org.galvalor.sdk.fragment.model;

import org.galvalor.sdk.base.SdkBase;
import org.galvalor.stark.nativeads.NativeAd2;

public final class AdSlotState extends SdkBase {
    public NativeAd2 ad;
    public long startTime;
    public long endTime;

    public final void setAd(NativeAd2 ad) {
        this.ad = ad;
        this.endTime = 0L;
        this.startTime = 0L;
    }
}
