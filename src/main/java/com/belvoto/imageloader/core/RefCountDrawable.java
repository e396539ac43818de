package com.belvoto.imageloader.core;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A BitmapDrawable counting the views that show it (RecyclingImageView keeps the count); its
 * bitmap is recycled once it has been shown and no view shows it any more.
 */
public class RefCountDrawable extends BitmapDrawable {

    public int displayCount = 0;
    public boolean displayed = false;

    public RefCountDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    public synchronized void checkState() {
        Bitmap bitmap = getBitmap();
        if (displayCount <= 0 && displayed && bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
