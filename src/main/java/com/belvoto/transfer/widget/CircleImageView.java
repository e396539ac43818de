/*
 * Draws the view's bitmap into a cached bitmap the size of the view, with a white stroked circle
 * under it, and puts that cache on screen on each draw. onSizeChanged sets the centre and radius
 * and drops the cache. setImageResource drops it too, so the next onDraw rebuilds it. When stroke
 * drawing is turned off, or there is no drawable, the normal image drawing runs instead.
 */
package com.belvoto.transfer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.belvoto.R;

/**
 * 个人用户头像
 */
public class CircleImageView extends SquareImageView {
    /**
     * Turns on anti-aliasing and bitmap filtering, and clears no flags. It is set on both the
     * cache canvas and the view's canvas.
     */
    PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0,
            Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /**
     * Null means the cache must be rebuilt on the next onDraw that has a non-zero size.
     */
    private Bitmap circleBitmap;

    private Paint strokePaint;
    private Paint bitmapPaint;
    private int strokeWidth;
    private int centerX, centerY;
    private int radius;

    private boolean enableCircleStroke = true;

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
        // Reads the first attribute of the styleable as a pixel size, falling back to the
        // dimension resource.
        strokeWidth = a.getDimensionPixelSize(0, getResources().getDimensionPixelSize(R.dimen.head_photo_white_stoke_width));
        a.recycle();

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(strokeWidth);

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2; // 中心点X坐标
        centerY = h / 2; // 中心点Y坐标
        // The radius comes from the height only. For example, h=100 and strokeWidth=4 give
        // centerY=50 and radius=46.
        radius = centerY - strokeWidth;
        circleBitmap = null;
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        circleBitmap = null;
    }

    /**
     * 是否开启用户头像描边
     *
     * @param enable
     */
    public void setEnableCircleStroke(boolean enable) {
        enableCircleStroke = enable;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();

        if (!enableCircleStroke || drawable == null) {
            super.onDraw(canvas);
            return;
        }

        // Bitmap.createBitmap throws for a zero width or height, so the cache is only built after
        // layout.
        if (circleBitmap == null && getWidth() != 0 && getHeight() != 0) {
            Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
            circleBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);

            Canvas cirCanvas = new Canvas(circleBitmap);
            cirCanvas.setDrawFilter(drawFilter);

            Rect rect = new Rect(0, 0, circleBitmap.getWidth(), circleBitmap.getHeight());
            // For example, a 100x100 view with stroke 4 gives (3,3,97,97), which reaches one pixel
            // into the stroke band (y 0..4).
            rect.inset(strokeWidth - 1, strokeWidth - 1);

            // The stroke is centred at radius + strokeWidth/2, for example 48. It spans 46..50, so
            // its outer edge touches the top and bottom of the view.
            cirCanvas.drawCircle(centerX, centerY, radius + strokeWidth / 2, strokePaint);
            // The whole source bitmap is scaled into the inset rect after the circle is drawn, so
            // it covers the circle's interior.
            cirCanvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), rect, bitmapPaint);
        }

        if (circleBitmap != null) {
            canvas.setDrawFilter(drawFilter);
            canvas.drawBitmap(circleBitmap, 0, 0, bitmapPaint);
        } else {
            // Reached only when the size was zero and no cache could be built.
            super.onDraw(canvas);
        }
    }
}
