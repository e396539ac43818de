// Stand-in for the lock-screen SDK's native ad loader (org.galvalor.sdk.ads.NativeAdLoader): one per process.
package org.galvalor.sdk.ads;

import android.content.Context;

public final class NativeAdLoader extends BaseAdLoader {
    private static NativeAdLoader instance;

    private NativeAdLoader(Context context) {
        super(context);
    }

    public static synchronized NativeAdLoader getInstance(Context context) {
        if (instance == null) {
            instance = new NativeAdLoader(context);
        }
        return instance;
    }
}
