// Stand-in for the maker's ad SDK (org.galvalor.stark.nativeads.NativeAd2): a loaded native ad. This build
// has no ad network, so no instance is ever delivered; the members keep the state their callers read.
package org.galvalor.stark.nativeads;

import android.view.View;

public class NativeAd2 {
    private final NativeAdData adData = new NativeAdData();
    private AdPlatform platform;
    private NativeAdType adType;
    private NativeAdType mediatedAdType;
    private EventListener eventListener;
    private View adView;
    private boolean destroyed;
    private boolean impressed;
    private boolean clicked;
    private boolean displayed;

    public NativeAdData getAdData() {
        return adData;
    }

    public AdPlatform getPlatform() {
        return platform;
    }

    public NativeAdType getAdType() {
        return adType;
    }

    public NativeAdType getMediatedAdType() {
        return mediatedAdType;
    }

    /** Binds the ad to the views the binder names. */
    public void prepare(NativeViewBinder binder) {
        adView = binder.rootView;
        displayed = true;
    }

    public void clear(View view) {
        adView = null;
    }

    public void setAdView(View view) {
        adView = view;
    }

    public void registerView(View view) {
        adView = view;
    }

    public void setEventListener(EventListener listener) {
        eventListener = listener;
    }

    public void destroy() {
        destroyed = true;
        eventListener = null;
        adView = null;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public boolean isImpressed() {
        return impressed;
    }

    public boolean isClicked() {
        return clicked;
    }

    /** Nothing expires: no ad is ever loaded in this build. */
    public boolean isExpired() {
        return false;
    }

    public boolean isDisplayed() {
        return displayed;
    }

    public interface EventListener {
        void onClick(View view);

        void onImpression(View view);
    }
}
