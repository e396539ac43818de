package com.belvoto.imageloader.core;

import android.os.Build;

/**
 * Platform checks of the image loader.
 */
public final class ImageLoaderUtils {

    private ImageLoaderUtils() {
    }

    /**
     * True from API 11, where AsyncTask-style serial executors and the newer bitmap memory model
     * are available.
     */
    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * True when BitmapFactory.Options.inBitmap may be used (API 11 and later).
     */
    public static boolean canReuseBitmap() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
