/*
 * Draws a darkened copy of the shared gradient strip over its bounds. On the first draw with
 * non-empty bounds it renders the singleton GradientLineDrawable at reduced alpha into a private
 * 1-pixel-wide bitmap as tall as the bounds. It then floods that bitmap with a half-transparent
 * black and stretches the result across the bounds. Later draws reuse this cached bitmap
 * unchanged.
 */
package com.belvoto.transfer.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 *  使用此Drawable作为控件的上层，颜色淡淡
 *
 */
public final class FadeOverlayDrawable extends Drawable {
    private final Paint paint;

    /*
     * 最终把半透明蓝色条纹与较为暗色的Color值比alpha合并，
     * 生成一张固定尺寸（1px * bounds.height）的Bitmap
     */
    private Bitmap bitmap;
    private Canvas canvas;
    private int overlayColor;
    private final GradientLineDrawable gradientDrawable;

    public FadeOverlayDrawable() {
        super();
        overlayColor = Color.parseColor("#80000000");
        paint = new Paint();
        paint.setAntiAlias(true);
        gradientDrawable = GradientLineDrawable.getInstance();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The strip is built only when no bitmap exists yet; after a bounds change the old strip
        // is stretched to the new bounds.
        if ((bitmap == null) && (bounds != null) && !bounds.isEmpty()) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            bitmap = Bitmap.createBitmap(1, bounds.height(), Bitmap.Config.ARGB_8888);

            if (this.canvas == null) {
                this.canvas = new Canvas();
            }
            this.canvas.setBitmap(bitmap);
            // 255 - 39 = 216. The alpha is set on the shared singleton and stays on it, so other
            // users of GradientLineDrawable draw with it too.
            gradientDrawable.setAlpha(255 - 39);
            gradientDrawable.draw(this.canvas);

            // drawColor blends the half-transparent overlay over the gradient just drawn,
            // darkening every pixel of the strip.
            this.canvas.drawColor(overlayColor);
            this.canvas.setBitmap(null); // 这一步是否是必须的
        }

        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, bounds, paint);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Forwards the bounds so the shared gradient rebuilds its own strip at the height this
        // drawable will draw.
        gradientDrawable.onBoundsChange(bounds);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
