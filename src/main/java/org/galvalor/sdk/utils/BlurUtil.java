/*
 * Blurs a bitmap in place and darkens it with a faint black wash, returning null for a null or
 * recycled bitmap.
 */
package org.galvalor.sdk.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * 模糊工具
 *
 */
public final class BlurUtil {

    public static Bitmap blur(Bitmap bmp, int radius) {
        Bitmap result = null;

        if (bmp != null) {
            try {
                if (!bmp.isRecycled()) {
                    System.currentTimeMillis();
                    result = doBlur(bmp, radius);
                }
            } catch (Exception e) {
                // ignore
            }
        }

        return result;
    }

    /**
     * Works on the given bitmap itself, so the caller's bitmap is changed and then returned; a
     * radius of 0 or less becomes 5.
     */
    private static Bitmap doBlur(Bitmap toBlur, int blurRadius) {

        try {
            blurRadius = (blurRadius <= 0) ? 5 : blurRadius;

            System.currentTimeMillis();
            System.currentTimeMillis();
            BlurEngine.apply(toBlur, blurRadius);

            Canvas newImg = new Canvas(toBlur);
            // Alpha 0x19 is 25 of 255, about a 10% black overlay.
            newImg.drawARGB(0x19, 0x00, 0x00, 0x00);

        } catch (Exception e) {
            // ignore
        }

        // Returned even when blurring threw, so the result may be unblurred.
        return toBlur;
    }
}
