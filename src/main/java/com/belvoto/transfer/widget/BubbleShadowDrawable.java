/*
 * Paints a dark, shadowed speech bubble into a cached bitmap whenever the bounds change, and each
 * draw only copies that bitmap. The bubble is a rounded rectangle with a small triangular arrow
 * hanging from its bottom edge. The rectangle is inset by the shadow radius on every side so the
 * blur has room. getPadding reports that inset plus an extra padding, so a host view's content
 * lands inside the bubble. The arrow's horizontal place comes from a 0..1 fraction given at
 * construction.
 */
package com.belvoto.transfer.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.belvoto.transfer.utils.CommonUtils;

public final class BubbleShadowDrawable extends Drawable {

    private int shadowColor = Color.parseColor("#33000000");
    private int fillColor = Color.parseColor("#99000000");
    private static int arrowSize;
    private float padding;
    private int cornerRadius;
    private float shadowRadius;
    private float arrowPosition = 0.5f;
    private Bitmap bitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private BubbleShadowDrawable(Context context) {
        padding = CommonUtils.dpToPx(context, 12);
        cornerRadius = CommonUtils.dpToPx(context, 5);
        shadowRadius = CommonUtils.dpToPx(context, 5);
        arrowSize = CommonUtils.dpToPx(context, 5);
    }

    /**
     * @param arrowPosition 尖角的位置，取值为(0.0f-1.0f)，相对于圆角矩形下边沿
     */
    public BubbleShadowDrawable(Context context, float arrowPosition) {
        this(context);
        // A fraction outside 0..1 is ignored, and the default of 0.5, a centered arrow, is kept.
        if (arrowPosition < 0 || arrowPosition > 1.0f) {
            return;
        }
        this.arrowPosition = arrowPosition;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(bitmap, 0, 0, paint);
    }

    @Override
    public boolean getPadding(Rect padding) {
        // The same value goes on all four sides: the shadow margin plus the inner padding,
        // truncated to whole pixels.
        int paddingCombined = (int) (shadowRadius + this.padding);
        padding.set(paddingCombined, paddingCombined, paddingCombined, paddingCombined);
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        int width = bounds.width();
        int height = bounds.height();
        float cornerRadius = this.cornerRadius;
        float shadowRadius = this.shadowRadius;
        int shadowColor = this.shadowColor;
        int fillColor = this.fillColor;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        // Insetting by shadowRadius leaves room for the blur, which spreads evenly because both
        // shadow offsets are 0. For 200x100 bounds and a 10px shadow, the bubble spans 10..190
        // across and 10..90 down.
        RectF rect = new RectF(shadowRadius, shadowRadius, width - shadowRadius, height - shadowRadius);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(fillColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setShadowLayer(shadowRadius, 0, 0, shadowColor);

        Path path = new Path();
        path.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CCW);

        // The arrow tip sits at the given fraction across the rectangle. In the example above, 0.5
        // gives 10 + 180 * 0.5 = 100.
        float arrowX = rect.left + rect.width() * arrowPosition;
        // Pushes the arrow right when its left base would cross into the corner curve. With
        // cornerRadius 10, arrowSize 10 and a tip at 10, the base would start at 0, which is below
        // 10, so arrowX becomes 20.
        if ((arrowX - arrowSize) < cornerRadius) {
            arrowX = cornerRadius + arrowSize;
        }
        float startX = arrowX - arrowSize;
        float startY = rect.bottom;
        // The triangle is added to the same path as the rectangle, so both are filled together and
        // cast one shadow. Its tip lies arrowSize below the bottom edge, inside the shadow margin.
        path.moveTo(startX, startY);
        path.lineTo(arrowX, rect.bottom + arrowSize);
        path.lineTo(arrowX + arrowSize, startY);

        canvas.drawPath(path, paint);

        this.bitmap = bitmap;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as transparent because the bitmap is left empty outside the bubble and its
        // shadow.
        return PixelFormat.TRANSPARENT;
    }
}
