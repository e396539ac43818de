// Stand-in for the lock-screen SDK's banner ad loader (org.galvalor.sdk.ads.BannerAdLoader): one per process.
package org.galvalor.sdk.ads;

import android.content.Context;

public final class BannerAdLoader extends BaseAdLoader {
    private static BannerAdLoader instance;

    private BannerAdLoader(Context context) {
        super(context);
    }

    public static synchronized BannerAdLoader getInstance(Context context) {
        if (instance == null) {
            instance = new BannerAdLoader(context);
        }
        return instance;
    }
}
