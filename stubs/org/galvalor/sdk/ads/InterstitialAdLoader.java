// Stand-in for the lock-screen SDK's interstitial ad loader (org.galvalor.sdk.ads.InterstitialAdLoader): one per process.
package org.galvalor.sdk.ads;

import android.content.Context;

public final class InterstitialAdLoader extends BaseAdLoader {
    private static InterstitialAdLoader instance;

    private InterstitialAdLoader(Context context) {
        super(context);
    }

    public static synchronized InterstitialAdLoader getInstance(Context context) {
        if (instance == null) {
            instance = new InterstitialAdLoader(context);
        }
        return instance;
    }
}
