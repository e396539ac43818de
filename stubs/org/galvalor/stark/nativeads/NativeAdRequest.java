// Stand-in for the maker's ad SDK (org.galvalor.stark.nativeads.NativeAdRequest + Builder): an ad request.
// This build has no ad network: load() asks nothing and the listener is never called.
package org.galvalor.stark.nativeads;

import android.content.Context;

public final class NativeAdRequest {
    final String unitId;
    final String placementId;
    final long placementTimeout;
    final AdRequestOptions options;
    private Listener listener;
    private boolean destroyed;

    NativeAdRequest(Builder b) {
        unitId = b.unitId;
        placementId = b.placementId;
        placementTimeout = b.placementTimeout;
        options = b.options;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void load() {
    }

    public boolean isLoading() {
        return false;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }

    public interface Listener {
        void onAdLoaded(NativeAd2 ad);

        void onAdFailed(String reason);
    }

    public static final class Builder {
        final Context context;
        final String unitId;
        String placementId;
        long placementTimeout;
        AdRequestOptions options;

        public Builder(Context context, String unitId) {
            this.context = context;
            this.unitId = unitId;
        }

        public Builder setPlacement(String placementId, long timeout) {
            this.placementId = placementId;
            this.placementTimeout = timeout;
            return this;
        }

        public Builder setOptions(AdRequestOptions options) {
            this.options = options;
            return this;
        }

        public NativeAdRequest build() {
            return new NativeAdRequest(this);
        }
    }
}
