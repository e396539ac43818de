package org.galvalor.sdk.utils;

import android.graphics.Bitmap;

/**
 * In-place box blur (three passes approximate a Gaussian) of a mutable bitmap.
 */
public final class BlurEngine {

    public static void apply(Bitmap bitmap, int radius) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w == 0 || h == 0 || radius < 1) {
            return;
        }
        int[] pix = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        for (int pass = 0; pass < 3; pass++) {
            blurLine(pix, tmp, w, h, radius, true);
            blurLine(tmp, pix, h, w, radius, false);
        }
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
    }

    /** Blurs rows (horizontal) or columns of src into dst. */
    private static void blurLine(int[] src, int[] dst, int len, int lines, int r, boolean horizontal) {
        int w = horizontal ? len : lines;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < len; i++) {
                int a = 0, rr = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - r); k <= Math.min(len - 1, i + r); k++) {
                    int c = horizontal ? src[line * w + k] : src[k * w + line];
                    a += c >>> 24;
                    rr += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                int out = ((a / n) << 24) | ((rr / n) << 16) | ((g / n) << 8) | (b / n);
                if (horizontal) {
                    dst[line * w + i] = out;
                } else {
                    dst[i * w + line] = out;
                }
            }
        }
    }
}
