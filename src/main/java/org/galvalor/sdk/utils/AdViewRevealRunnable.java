package org.galvalor.sdk.utils;

import android.view.View;

/**
 * Fades the result window's ad card in once an ad is bound to it.
 */
public final class AdViewRevealRunnable implements Runnable {
    final ChargingLockerAdView adView;

    public AdViewRevealRunnable(ChargingLockerAdView adView) {
        this.adView = adView;
    }

    @Override
    public void run() {
        if (adView.nativeAd != null) {
            adView.adLayout.setAlpha(0f);
            adView.adLayout.setVisibility(View.VISIBLE);
            adView.adLayout.animate().alpha(1f).setDuration(300L).start();
        }
    }
}
