/*
 * Holds per-request decode settings. ImageResizer reads shouldScale to decide whether a bounds
 * pass and downsampling run, and reads scaleType to shape the target size; toString prints every
 * field.
 */
package com.belvoto.imageloader.core;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * The image load option requesting,you can requesting different image through this option object
 *
 */
@SuppressWarnings("WeakerAccess")
public final class ImageLoadOption {
    /**
     * When false, decodeSampledBitmapFromFile and ImageResizer.processBitmap skip the bounds pass
     * and decode at full size.
     */
    public boolean shouldScale = true;
    public boolean shouldCache = true;
    public int scaleIncreaseFactor = 1;
    public Bitmap defaultBitmap;
    public int defaultColor;
    /**
     * FIT_XY uses each requested dimension directly; CENTER_CROP keeps enough pixels to cover
     * both; other types fit inside.
     */
    public ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_XY;

    public int requestImgWidth;
    public int requestImgHeight;

    @Override
    public final String toString() {
        return "ImageLoadOption{" +
                "shouldScale=" + shouldScale +
                ", shouldCache=" + shouldCache +
                ", scaleIncreaseFactor=" + scaleIncreaseFactor +
                ", defaultBitmap=" + defaultBitmap +
                ", defaultColor=" + defaultColor +
                ", scaleType=" + scaleType +
                ", requestImgWidth=" + requestImgWidth +
                ", requestImgHeight=" + requestImgHeight +
                '}';
    }
}
