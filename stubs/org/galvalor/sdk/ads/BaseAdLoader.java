// Stand-in for the common part of the lock-screen SDK's ad loaders (org.galvalor.sdk.ads.NativeAdLoader,
// BannerAdLoader, InterstitialAdLoader): the request in flight, the current and cached ads, the last load time
// and the dismiss listener. (The code also named request "loader", currentAd "nativeAd" and adCache "cache";
// callers point here.)
package org.galvalor.sdk.ads;

import android.content.Context;
import android.view.View;

import org.galvalor.stark.nativeads.NativeAd2;
import org.galvalor.stark.nativeads.NativeAdRequest;

import java.util.List;

public abstract class BaseAdLoader {
    public final Context context;
    public NativeAdRequest request;
    public NativeAd2 currentAd;
    public List<NativeAd2> adCache;
    public long lastLoadTime;
    public Listener dismissListener;

    BaseAdLoader(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Forwards the ad's clicks to the callback, then dismisses the locker. */
    public void bindAd(NativeAd2 ad, final AdLoadCallback callback) {
        ad.setEventListener(new NativeAd2.EventListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    callback.onAdClicked();
                }
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }

            @Override
            public void onImpression(View view) {
            }
        });
    }

    /** The shown ad leaves the cache. */
    public void markAdShown(NativeAd2 ad) {
        if (adCache != null) {
            adCache.remove(ad);
        }
    }

    public interface Listener {
        void onDismiss();
    }
}
