// Stand-in for the lock-screen SDK's request listener (org.galvalor.sdk.ads.NativeLoadListener; also named
// BannerLoadListener and InterstitialLoadListener, callers point here): a loaded ad becomes the loader's
// current ad, goes to the callback and is bound for clicks.
package org.galvalor.sdk.ads;

import org.galvalor.stark.nativeads.NativeAd2;
import org.galvalor.stark.nativeads.NativeAdRequest;

public final class NativeLoadListener implements NativeAdRequest.Listener {
    private final BaseAdLoader loader;
    private final AdLoadCallback callback;

    public NativeLoadListener(BaseAdLoader loader, AdLoadCallback callback) {
        this.loader = loader;
        this.callback = callback;
    }

    @Override
    public void onAdLoaded(NativeAd2 ad) {
        loader.currentAd = ad;
        if (callback != null) {
            callback.onAdLoaded(ad);
        }
        loader.bindAd(ad, callback);
    }

    @Override
    public void onAdFailed(String reason) {
    }
}
