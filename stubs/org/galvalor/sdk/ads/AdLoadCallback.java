// Stand-in for the lock-screen SDK's ad callback (org.galvalor.sdk.ads.AdLoadCallback).
package org.galvalor.sdk.ads;

import org.galvalor.stark.nativeads.NativeAd2;

public interface AdLoadCallback {
    void onAdLoaded(NativeAd2 ad);

    void onAdClicked();
}
