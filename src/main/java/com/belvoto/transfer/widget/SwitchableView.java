/*
 * Custom view that fills the area under a quadratic top curve and can draw an up or down arrow
 * near that curve. init reads sizes from styled attributes, clamps negative ones to zero and
 * passes every size, defaults included, through CommonUtils.dpToPx. onDraw rebuilds the path from
 * curveY and curvature on every pass, forcing curvature to -1 when the arrow is off. With
 * fixedHeight set, measuring keeps the current height.
 */
package com.belvoto.transfer.widget;

import android.animation.AnimatorSet;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;

import com.belvoto.R;
import com.belvoto.transfer.utils.CommonUtils;
import com.belvoto.transfer.utils.ToastUtil;

public class SwitchableView extends View {

    private int touchSlop;
    private int statusHeight;

    private ScrollStatus status = ScrollStatus.STATUS_SCROLL_DOWN;

    private Paint paint;
    private Context context;
    /**
     * Size fields hold dp values until init converts them to pixels.
     */
    private int maxOffset = 50;

    private int curveY = 24;
    private Path path = new Path();

    private AnimatorSet animatorSet;
    private Bitmap arrowBitmap;

    private int scrollDistance = 150;

    private RectF arrowRect;
    private int arrowSize = 12;
    private int arrowY = 18;

    private int marginTop = 20;

    private OnScrollListener scrollListener;

    /**
     * Filled with the view's screen position on each arrow draw.
     */
    int[] screenLocation = new int[2];

    private boolean enabled = true;
    private boolean scrolling = false;
    private boolean pressed = false;
    private boolean touchable = true;
    private boolean fixedHeight = false;

    private boolean arrowEnabled = true;
    /**
     * Only 0, the down arrow below the curve, and 1, the up arrow at arrowY, draw an arrow; other
     * values draw none.
     */
    private float arrowPosition = 0;
    /**
     * Multiplier for the height of the curve's control point.
     */
    private float curvature = 3;


    public enum ScrollStatus {
        STATUS_SCROLL_UP, STATUS_SCROLL_DOWN;
    }

    public SwitchableView(Context context) {
        super(context);
        init(context, null);
    }

    public SwitchableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SwitchableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SwitchableView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attributeSet) {
        int color = 0;
        if (null != attributeSet) {
            final TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.SwitchableView);
            try {
                // Read by index in the styleable's order, each with the same default the field
                // starts with.
                maxOffset = a.getInt(0, 50);
                curveY = a.getInt(1, 24);
                scrollDistance = a.getInt(2, 150);
                arrowY = a.getInt(3, 18);
                marginTop = a.getInt(4, 20);
                arrowEnabled = a.getBoolean(5, true);
                color = a.getColor(6, 0);
            } finally {
                a.recycle();
            }
            // Negative values are clamped to 0 before the dp conversion.
            if (maxOffset < 0) {
                maxOffset = 0;
            }

            if (curveY < 0) {
                curveY = 0;
            }

            if (scrollDistance < 0) {
                scrollDistance = 0;
            }

            if (arrowY < 0) {
                arrowY = 0;
            }

            if (marginTop < 0) {
                marginTop = 0;
            }
        }

        this.context = context;

        maxOffset = CommonUtils.dpToPx(this.context, maxOffset);
        curveY = CommonUtils.dpToPx(this.context, curveY);
        scrollDistance = CommonUtils.dpToPx(this.context, scrollDistance);
        arrowSize = CommonUtils.dpToPx(this.context, arrowSize);
        arrowY = CommonUtils.dpToPx(this.context, arrowY);
        marginTop = CommonUtils.dpToPx(this.context, marginTop);

        ViewConfiguration configuration = ViewConfiguration.get(context.getApplicationContext());
        touchSlop = configuration.getScaledTouchSlop();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A colour attribute of 0 counts as unset and the fixed fallback colour is used, so a
        // fully transparent colour cannot be chosen.
        if (0 != color) {
            paint.setColor(color);
        } else {
            color = Color.parseColor("#F5F5F5");
            paint.setColor(color);
        }
        paint.setAntiAlias(true);

        animatorSet = new AnimatorSet();
        statusHeight = ToastUtil.getStatusBarHeight(this.context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!arrowEnabled) {
            setParamArc(-1);
        }

        path.reset();
        path.moveTo(0, curveY);
        // Quadratic from (0, curveY) to (width, curveY) with a midpoint at (curveY + 2 x curveY x
        // curvature + curveY) / 4; curvature 3 dips the middle to 2 x curveY, 48 dp for the
        // default 24, while -1 lifts it to 0, the view's top.
        path.quadTo(getWidth() / 2, curveY * curvature, getWidth(), curveY);
        // Going down the right side, along the bottom and back up closes the path, so the fill is
        // everything under the curve.
        path.lineTo(getWidth(), getHeight());
        path.lineTo(0, getHeight());
        path.lineTo(0, curveY);
        canvas.drawPath(path, paint);
        if (arrowEnabled) {
            // Enables bitmap filtering and anti-aliasing for the scaled arrow.
            PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
            canvas.setDrawFilter(pfd);
            getLocationOnScreen(screenLocation);

            if (null == arrowBitmap) {
                arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_down);
            }

            if (0.0f == arrowPosition) {
                // The box is 2 x arrowSize wide and arrowSize high, centred horizontally, with its
                // top at curveY - arrowY + arrowSize.
                arrowRect = new RectF(
                        (int) (getWidth() / 2) - arrowSize,
                        -arrowY + curveY + arrowSize,
                        (int) (getWidth() / 2) + arrowSize,
                        -arrowY + curveY + (arrowSize * 2));
                arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_down);
                canvas.drawBitmap(arrowBitmap, null, arrowRect, paint);
            } else if (1.0f == arrowPosition) {
                // The up arrow's box has the same size, with its top at arrowY from the view's
                // top.
                arrowRect = new RectF(
                        (int) (getWidth() / 2) - arrowSize,
                        arrowY,
                        (int) (getWidth() / 2) + arrowSize,
                        arrowY + arrowSize);
                arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_up);
                canvas.drawBitmap(arrowBitmap, null, arrowRect, paint);
            }
        }
    }

    /**
     * Sets the curvature of the top arc, clamped to the range -1 to 3.
     *
     * @param arcNumber arc dimensions
     */
    public void setParamArc(float arcNumber) {
        // Example: 5 becomes 3, -2 becomes -1, and 1.5 is kept.
        if (-1 > arcNumber) {
            this.curvature = -1;
        } else if (3 < arcNumber) {
            this.curvature = 3;
        } else {
            this.curvature = arcNumber;
        }
    }

    /**
     * Sets the scroll distance of the view.
     */
    public void setScrollDistance(int ds) {
        scrollDistance = ds;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With fixedHeight set, the current laid-out height replaces the requested size while the
        // parent's mode is kept; before the first layout that height is 0.
        super.onMeasure(widthMeasureSpec, fixedHeight
                ? MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.getMode(heightMeasureSpec))
                : heightMeasureSpec);
    }

    /**
     * @param scrollListener The callback that will run
     */
    public void setOnScrollListener(OnScrollListener scrollListener) {
        // Both branches store the argument, so passing null clears the listener.
        if (null != scrollListener) {
            this.scrollListener = scrollListener;
        } else {
            this.scrollListener = null;
        }
    }

    /**
     * Interface definition for a callback to be invoked when a scroll event occurs on a view.
     */
    public static interface OnScrollListener {
    }
}
