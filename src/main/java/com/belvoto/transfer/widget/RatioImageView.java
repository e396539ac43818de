/*
 * Image view sized like the ratio frame layout, with height equal to width divided by ratio, and
 * FIT_XY stretching the drawable to fill those bounds; without a ratio attribute, the ratio comes
 * from the drawable's intrinsic size at measure time and is then kept.
 */
package com.belvoto.transfer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.belvoto.R;

public class RatioImageView extends ImageView {

    private float ratio;

    public RatioImageView(Context context) {
        this(context, null);
    }

    public RatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.app);
        ratio = typedArray.getFloat(0, 0);
        typedArray.recycle();

        setScaleType(ScaleType.FIT_XY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        // The ratio is derived only while it is still 0, so a later drawable does not change it. A
        // drawable 400 wide and 200 high gives ratio 2, so a view 300 px wide measures 150 high.
        if (drawable != null && ratio == 0) {
            int h = drawable.getIntrinsicHeight();
            // Drawables with no intrinsic height report -1, so the ratio stays 0 and the parent's
            // height spec passes through.
            if (h > 0) {
                ratio = drawable.getIntrinsicWidth() * 1.0f / h;
            }
        }
        super.onMeasure(widthMeasureSpec, ratio > 0
                ? MeasureSpec.makeMeasureSpec((int) (MeasureSpec.getSize(widthMeasureSpec) / ratio), MeasureSpec.EXACTLY)
                : heightMeasureSpec);
    }
}
