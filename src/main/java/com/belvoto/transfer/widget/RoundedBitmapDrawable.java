/*
 * Draws a bitmap clipped to a rectangle with rounded top corners and square bottom corners. A
 * round rectangle is first painted into an offscreen bitmap the size of the bounds. The source is
 * then drawn over it with SRC_IN, so only pixels inside the shape survive, and the result is
 * copied to the target canvas.
 */
package com.belvoto.transfer.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

public final class RoundedBitmapDrawable extends BitmapDrawable {

    private float radius = 5;
    private Bitmap maskBitmap;
    private Canvas maskCanvas;
    private RectF rect = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final PorterDuffXfermode xfermode;

    public RoundedBitmapDrawable (Bitmap source, float radius) {
        super(source);
        paint.setAntiAlias(true);
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        this.radius = radius;
    }

    @Override
    public void draw(Canvas canvas) {
        // Nothing is drawn until onBoundsChange has built the first mask; after that, the mask is
        // rebuilt on every draw.
        if (maskBitmap != null) {
            updateMask(getBounds());
        }
        Bitmap bitmap = maskBitmap;
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, paint);
        }
    }

    private void updateMask(Rect bounds) {
        Bitmap bitmap = getBitmap();
        if (bitmap != null) {
            if (maskBitmap != null && !maskBitmap.isRecycled()) {
                maskBitmap.recycle();
            }
            maskBitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), bitmap.getConfig());
            if (maskCanvas == null) {
                maskCanvas = new Canvas(maskBitmap);
                maskCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            } else {
                maskCanvas.setBitmap(maskBitmap);
            }
            // Extending the rectangle radius pixels below the bounds pushes its lower curves
            // outside the bitmap, so only the top corners appear rounded.
            rect.set(0, 0, bounds.width(), bounds.height() + radius);
            maskCanvas.drawRoundRect(rect, radius, radius, paint);
            // SRC_IN keeps source pixels only where the round rectangle was painted; the whole
            // source is scaled into the bounds.
            paint.setXfermode(xfermode);
            maskCanvas.drawBitmap(bitmap, null, bounds, paint);
            maskCanvas.setBitmap(null);

            // The reset drops the transfer mode, so the finished mask is copied onto the target
            // with normal blending.
            paint.reset();
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updateMask(bounds);
    }
}
