package com.belvoto.imageloader.core;

import android.graphics.Bitmap;

/**
 * Implementations receive a source bitmap they must not recycle.
 */
public abstract class BitmapProcessor {

    /**
     * Processing bitmap.
     *
     * @param bitmap Source bitmap make sure not to reclaim or recycle it.
     * @return processed bitmap.
     */
    public abstract Bitmap process(final Bitmap bitmap);
}
