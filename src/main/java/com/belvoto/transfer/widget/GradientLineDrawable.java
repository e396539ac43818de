/*
 * Draws a vertical gradient backdrop from a cached bitmap strip that is 1 pixel wide and as tall
 * as the bounds. One lazily created singleton is shared by every user, so its bounds, alpha and
 * color filter are shared state. Each onBoundsChange rebuilds the strip by painting three overlaid
 * vertical gradients with their own paints. draw stretches the strip over the bounds with the
 * alpha/filter paint, and builds it first if no strip exists yet.
 */
package com.belvoto.transfer.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Drawable that displays gradient line, mainly for UI decoration
 */
public final class GradientLineDrawable extends Drawable {
    /**
     * Used only for the final stretch onto the target canvas; setAlpha and setColorFilter act
     * through it.
     */
    private Paint paint;
    private Bitmap bitmap;
    private Canvas canvas;

    private Paint blueLinePaint;

    private Paint pinkLinePaint;

    private Paint purpleLinePaint;

    /**
     * Private so that every caller goes through getInstance and shares one cached strip.
     */
    private GradientLineDrawable() {
        super();
        canvas = new Canvas();
        paint = new Paint();
        paint.setAntiAlias(true);
        blueLinePaint = new Paint();
        pinkLinePaint = new Paint();
        purpleLinePaint = new Paint();
    }

    public static GradientLineDrawable getInstance() {
        return GradientLineHolder.INSTANCE;
    }

    @Override
    public void draw(Canvas c) {
        Rect bounds = getBounds();
        // Lazy build for the case where draw comes before any bounds change.
        if (bitmap == null) {
            drawGradientLines(bounds);
        }

        // The strip is 1 px wide: it is stretched over the whole bounds (a source rect of the
        // bounds' size would cover only its first column).
        c.drawBitmap(bitmap, null, bounds, paint);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Rebuilt on every bounds change, so the strip's height always matches the latest bounds.
        drawGradientLines(bounds);
    }

    private void drawGradientLines(Rect bounds) {
        // With null or empty bounds nothing is rebuilt and any earlier strip is kept.
        if ((bounds != null) && !bounds.isEmpty()) {
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            final int h = bounds.height();
            // A single column is enough because every row of the gradient has one color; draw
            // stretches it horizontally.
            bitmap = Bitmap.createBitmap(1, h, Bitmap.Config.ARGB_8888);

            canvas.setBitmap(bitmap);

            // 蓝色条纹
            LinearGradient blueLinearGradient = new LinearGradient(0f, 0f, 0f,
                    canvas.getHeight(),
                    new int[] {
                            Color.parseColor("#2E2B8D"),
                            Color.parseColor("#3BA1E6"), },
                    null, Shader.TileMode.REPEAT);

            // 粉色条纹
            LinearGradient pinkLinearGradient = new LinearGradient(0f, 0f, 0f,
                    canvas.getHeight(),
                    new int[] {
                            Color.parseColor("#00D356D6"),
                            Color.parseColor("#00D356D6"),
                            Color.parseColor("#ffD356D6") },
                    new float[] {
                            0, 0.3f, 1.0f },
                    Shader.TileMode.REPEAT);

            // 紫色条纹
            LinearGradient purpleLinearGradient = new LinearGradient(0f, 0f, 0f,
                    canvas.getHeight(),
                    new int[] {
                            Color.parseColor("#008E85BB"),
                            Color.parseColor("#008E85BB"),
                            Color.parseColor("#ff8E85BB") },
                    new float[] {
                            0, 0.6f, 1.0f },
                    Shader.TileMode.REPEAT);

            // Example with h = 200: blue covers the whole strip, pink has alpha 0 down to y = 60
            // (0.3 * 200) and reaches full alpha at y = 200, and purple stays transparent down to
            // y = 120.
            blueLinePaint.setShader(blueLinearGradient);
            pinkLinePaint.setShader(pinkLinearGradient);
            purpleLinePaint.setShader(purpleLinearGradient);

            // Layers are painted in the order blue, pink, purple, so lower down the later, more
            // opaque stripes cover the earlier ones.
            canvas.drawLine(0, 0, 0, h, blueLinePaint);
            canvas.drawLine(0, 0, 0, h, pinkLinePaint);
            canvas.drawLine(0, 0, 0, h, purpleLinePaint);

            canvas.setBitmap(null); // 这一步是否是必须的
        }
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
        // Reports OPAQUE only while the blit alpha is 255; FadeOverlayDrawable sets 216, which
        // makes it TRANSLUCENT.
        return paint.getAlpha() < 255 ? PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE;
    }

    /**
     * The holder class is initialized on the first getInstance call, which creates the single
     * instance lazily and once only.
     */
    static final class GradientLineHolder {
        static final GradientLineDrawable INSTANCE = new GradientLineDrawable();
    }

}
