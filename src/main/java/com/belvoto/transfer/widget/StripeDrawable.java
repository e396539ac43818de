/*
 * Fills its bounds with thin vertical stripes that alternate between two near-white greys. The
 * stripes are rendered into an opaque RGB_565 bitmap on each bounds change, and draw copies that
 * bitmap.
 */
package com.belvoto.transfer.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.belvoto.transfer.utils.CommonUtils;

public final class StripeDrawable extends Drawable {

    /**
     * The two alternating stripe colors, picked by index 0 and 1.
     */
    private static final int[] stripeColors = {Color.parseColor("#F5F5F5"), Color.parseColor("#F7F7F7")};
    private final float stripeWidth;
    private final Paint paint = new Paint();
    private Bitmap bitmap;
    private Canvas canvas;

    public StripeDrawable(Context context) {
        stripeWidth = CommonUtils.dpToPx(context, 2);
    }

    @Override
    public void draw(Canvas canvas) {
        // Covers a draw that comes before any bounds were set. Empty bounds leave the bitmap null,
        // and draw then paints nothing.
        if (bitmap == null) {
            renderStripes(getBounds());
        }
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, paint);
        }
    }

    private void renderStripes(Rect bounds) {
        if (bounds.isEmpty()) {
            return;
        }
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.RGB_565);
        if (canvas == null) {
            canvas = new Canvas();
        }
        canvas.setBitmap(bitmap);
        float y1 = bounds.bottom;
        float maxX = bounds.right;
        int colorIndex = 0;
        // Each step draws one stripe and flips the color. With a 4px stripe width and a right edge
        // of 10, stripes start at 0, 4 and 8 in colors 0, 1, 0, and the last one runs past the
        // edge.
        for (float startX = 0; startX <= maxX; startX += stripeWidth) {
            paint.setColor(stripeColors[colorIndex]);
            canvas.drawRect(startX, 0, (startX + stripeWidth), y1, paint);
            colorIndex = colorIndex == 0 ? 1: 0;
        }
        // Detaching the bitmap stops the reused canvas from holding on to it after rendering.
        canvas.setBitmap(null);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        renderStripes(bounds);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Opaque because RGB_565 has no alpha channel and the stripes span the bitmap's full
        // width.
        return PixelFormat.OPAQUE;
    }
}
