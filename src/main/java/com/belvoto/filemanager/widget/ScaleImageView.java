package com.belvoto.filemanager.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * ImageView with pinch zoom, drag and double-tap zoom. A single tap becomes a click only after the
 * double-tap timeout passes. imageRect holds the image's on-screen bounds and must change with
 * every change to the matrix.
 */
public class ScaleImageView extends ImageView {
    private static final String TAG = ScaleImageView.class.getSimpleName();

    private Matrix drawMatrix;
    private RectF imageRect = new RectF();
    private RectF tempRect = new RectF();
    private int viewWidth;
    private int viewHeight;

    private float downX;
    private float downY;
    private long downTime;
    private long lastTapTime;

    private boolean isPinching;
    private boolean isScaling;
    private boolean isDragging;

    private int touchSlop;
    private int longPressTimeout;
    private int doubleTapTimeout;

    private ClickRunnable pendingClick;

    private float pinchCenterX;
    private float pinchCenterY;
    private float pinchStartDistance;

    private float maxWidth;
    private float centerX;
    private float initialHeight;

    public ScaleImageView(Context context) {
        this(context, null);
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        drawMatrix = new Matrix();
        // Matrix mode is needed for setImageMatrix to take effect.
        super.setScaleType(ScaleType.MATRIX);

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        longPressTimeout = ViewConfiguration.getLongPressTimeout();
        doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    private void fitImage() {
        final Drawable d = getDrawable();
        // Before the first layout the width is 0; onSizeChanged calls this again once the size is
        // known.
        if (d == null || getWidth() == 0) {
            return;
        }

        int intrinsicWidth = d.getIntrinsicWidth();
        int intrinsicHeight = d.getIntrinsicHeight();
        imageRect.set(0, 0, intrinsicWidth, intrinsicHeight);
        drawMatrix.reset();

        // Fits the image to the view width. A 540×400 image in a 1080-wide view gets scale 2 and a
        // height of 800, centred vertically. vy is negative when the image is taller than the
        // view.
        float scale = viewWidth / imageRect.width();
        drawMatrix.postScale(scale, scale, 0, 0);
        float imageHeight = scale * imageRect.height();
        float vy = (viewHeight - imageHeight) / 2;
        // Because imageRect.left and top are 0 here, tx works out to 0 and ty to vy.
        float tx = 0 - (0 - (0 - imageRect.left) * scale);
        float ty = vy - (0 - scale * (0 - imageRect.top));
        drawMatrix.postTranslate(tx, ty);
        setImageMatrix(drawMatrix);

        imageRect.set(0, vy, viewWidth, vy + imageHeight);

        // Zoom is capped at 3× the fitted width. A short image can go further, up to filling the
        // view height: a 1080×300 fit in a 1920-high view gives a cap of 1080 × 6.4.
        maxWidth = imageRect.width() * 3;
        if (imageRect.height() * 3 < viewHeight) {
            maxWidth = imageRect.width() * (viewHeight / imageRect.height());
        }

        // Half the view width, used as the smallest width a pinch may reach.
        centerX = viewWidth / 2;
        initialHeight = imageRect.height();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        fitImage();
    }

    boolean isAnimating;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any new touch cancels the delayed single click, so a quick second tap is treated as a
        // double tap.
        cancelPendingClick();

        // Touches are not consumed while a zoom animation runs; imageRect already holds the
        // animation's end bounds.
        if (isAnimating) return false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downTime = SystemClock.uptimeMillis();
                downX = event.getX();
                downY = event.getY();
                isDragging = false;
                break;

            // isScaling stays set until up or cancel, so dragging is off for the rest of any
            // gesture that pinched.
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() > 1) {
                    isPinching = true;
                    isScaling = true;
                    pinchStartDistance = pinchDistance(event);
                }
                break;

            case MotionEvent.ACTION_MOVE: {
                final float moveX = event.getX();
                final float moveY = event.getY();
                float dx = moveX - downX;
                float dy = moveY - downY;
                if (isPinching && event.getPointerCount() > 1) {
                    float distance = pinchDistance(event);
                    // pinchStartDistance is reset on every move, so the factor is relative to the
                    // previous move. With damping, a 10% spread scales by 1.09.
                    float scaleFactor = distance / pinchStartDistance;
                    // Damp the pinch so the image scales a little slower than the fingers
                    float activeFactor = 0.9f;
                    if (scaleFactor < 1) {
                        scaleFactor = 1 - ((1 - scaleFactor) * activeFactor);
                    } else {
                        scaleFactor = 1 + ((scaleFactor - 1) * activeFactor);
                    }
                    float newWidth = imageRect.width() * scaleFactor;
                    float newHeigh = imageRect.height() * scaleFactor;

                    // Shrinking stops once the width would drop to half the view width.
                    if (newWidth <= centerX) {
                        break;
                    }

                    if (newWidth >= maxWidth) {
                        scaleFactor = maxWidth / imageRect.width();
                        newWidth = imageRect.width() * scaleFactor;
                        newHeigh = imageRect.height() * scaleFactor;
                    }

                    drawMatrix.set(getImageMatrix());
                    drawMatrix.postScale(scaleFactor, scaleFactor, pinchCenterX, pinchCenterY);
                    setImageMatrix(drawMatrix);
                    // Each edge moves away from or toward the pinch centre by the same factor as
                    // postScale, keeping imageRect in step with the matrix.
                    imageRect.top = pinchCenterY - (scaleFactor * (pinchCenterY - imageRect.top));
                    imageRect.bottom = imageRect.top + newHeigh;
                    imageRect.left = pinchCenterX - (scaleFactor * (pinchCenterX - imageRect.left));
                    imageRect.right = imageRect.left + newWidth;
                    pinchStartDistance = distance;
                    break;
                }

                // Dragging begins once movement passes the touch slop. downX and downY are reset
                // after each move, so dx and dy are per-move deltas.
                if (!isScaling && (isDragging || Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
                    isDragging = true;
                    tempRect.set(imageRect);
                    // Only an image larger than the view in some dimension can be dragged.
                    if (tempRect.height() > viewHeight || tempRect.width() > viewWidth) {
                        drawMatrix.set(getImageMatrix());
                        tempRect.offset(dx, dy);
                        if (tempRect.height() > viewHeight) {
                            // If the move would pull an edge inside the view, the delta is cut so
                            // that edge meets the view edge. A dimension that fits the view does
                            // not move.
                            if (tempRect.top >= 0) {
                                dy = -imageRect.top;
                            } else if (tempRect.bottom <= viewHeight) {
                                dy = viewHeight - imageRect.bottom;
                            }
                        } else {
                            dy = 0;
                        }

                        if (tempRect.width() < viewWidth) {
                            dx = 0;
                        } else if (tempRect.left >= 0) {
                            dx = -imageRect.left;
                        } else if (tempRect.right <= viewWidth) {
                            dx = viewWidth - imageRect.right;
                        }

                        drawMatrix.postTranslate(dx, dy);
                        setImageMatrix(drawMatrix);
                        imageRect.offset(dx, dy);
                    }

                    downX = moveX;
                    downY = moveY;
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_UP:
                // The count still includes the lifting pointer, so 2 means one finger remains.
                if (event.getPointerCount() == 2) {
                    isPinching = false;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isScaling) {
                    // m is true when the width fits the view, w when the height fits. If only the
                    // width fits, nothing snaps.
                    boolean m = imageRect.width() <= viewWidth;
                    boolean w = imageRect.height() <= viewHeight;

                    if (!m && !w) {
                        // When both dimensions exceed the view, height is capped at twice the
                        // fitted height. If twice the fitted height is still shorter than the
                        // view, the image shrinks until one side meets the view.
                        if (initialHeight * 2 > viewHeight) {
                            if (imageRect.height() > initialHeight * 2) {
                                animateZoom(initialHeight * 2 / imageRect.height(), pinchCenterX, pinchCenterY);
                            }
                        } else {
                            float scaleWidth = viewWidth / imageRect.width();
                            float scaleHeigh = viewHeight / imageRect.height();
                            float scale = scaleWidth < scaleHeigh ? scaleHeigh : scaleWidth;
                            animateZoom(scale, event.getX(), event.getY());
                        }
                    } else if (m && w) {
                        // Fits in both dimensions: return to the fitted width, centred. Only the
                        // height fits: scale 1, so animateZoom just re-clamps the position.
                        animateZoom(viewWidth / imageRect.width(), viewWidth / 2, viewHeight / 2);
                    } else if (w){
                        animateZoom(1, viewWidth / 2, viewHeight / 2);
                    }
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP && !isDragging
                        && SystemClock.uptimeMillis() - downTime < longPressTimeout) {
                    if (SystemClock.uptimeMillis() - lastTapTime < doubleTapTimeout) {
                        // Clearing the time makes a third quick tap count as a new first tap.
                        lastTapTime = 0;
                        float tapX = event.getX();
                        float tapY = event.getY();
                        // At the fitted width, zooms 2× at the tap point. If 2× is still shorter
                        // than the view, zooms until the height fills the view. Any other zoom
                        // returns to the fitted width.
                        if (Math.round(imageRect.width()) == viewWidth) {
                            if (imageRect.height() * 2 > viewHeight) {
                                animateZoom(2, tapX, tapY);
                            } else {
                                animateZoom(viewHeight / imageRect.height(), tapX, viewHeight / 2);
                            }
                        } else if (imageRect.width() > 0) {
                            animateZoom(viewWidth / imageRect.width(), tapX, tapY);
                        }
                    } else {
                        lastTapTime = SystemClock.uptimeMillis();
                        if (pendingClick == null) {
                            pendingClick = new ClickRunnable();
                        }
                        // Deferred so that a second tap within the timeout can cancel it.
                        postDelayed(pendingClick, doubleTapTimeout);
                    }
                }
                isPinching = isScaling = false;
                break;
        }
        return true;
    }

    private float pinchDistance(MotionEvent event) {
        float x = event.getX(0);
        float x2 = event.getX(1);
        float y1 = event.getY(0);
        float y2 = event.getY(1);
        // Stores the midpoint as a side effect; it is the pivot for pinch scaling and snapping.
        pinchCenterX = (x + x2) / 2;
        pinchCenterY = (y1 + y2) / 2;
        return (float) Math.sqrt(Math.pow(x - x2, 2) + Math.pow(y1 - y2, 2));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Keeps a deferred click from firing after the view leaves the window.
        cancelPendingClick();
    }

    private void cancelPendingClick() {
        if (pendingClick != null) {
            removeCallbacks(pendingClick);
        }
    }

    final class ZoomAnimState {
        ValueAnimator animator;
        Matrix startMatrix = new Matrix(), currentMatrix = new Matrix();
        public float scaleDelta, pivotX, pivotY, translateX, translateY;

        public ZoomAnimState(float scaleFactor, float pivotX, float pivotY, float tx, float ty) {
            // Stores scale − 1 so the fraction runs the scale from 1 to the target. A target of 2
            // is 1.5 at halfway.
            this.scaleDelta = scaleFactor - 1;
            this.pivotX = pivotX;
            this.pivotY = pivotY;
            this.translateX = tx;
            this.translateY = ty;
        }
    }

    /**
     * Computes the final bounds, clamped to the view edges or centred vertically, and stores them
     * in imageRect at once. The animator only moves the matrix there over 200 ms. When both
     * horizontal corrections apply, the right-edge one replaces tx.
     */
    private void animateZoom(float scale, float pivotX, float pivotY) {
        float w = imageRect.width() * scale;
        float h = imageRect.height() * scale;

        float top = pivotY - (scale * (pivotY - imageRect.top));
        float bottom = top + h;
        float left = pivotX - (scale * (pivotX - imageRect.left));
        float right = left + w;

        float ty = 0, tx = 0;
        if (h <= viewHeight) {
            ty = (viewHeight - h) / 2 - top;
            top = (viewHeight - h) / 2;
        } else {
            if (top > 0) {
                ty = -top;
                top = 0;
            }
            if (bottom < viewHeight) {
                ty = viewHeight - bottom;
                top += ty;
            }
        }

        if (left > 0) {
            tx = -left;
            left = 0;
        }
        if (right < viewWidth) {
            tx = viewWidth - right;
            left += tx;
        }

        imageRect.left = left;
        imageRect.right = left + w;
        imageRect.top = top;
        imageRect.bottom = top + h;

        final ZoomAnimState zoomState = new ZoomAnimState(scale, pivotX, pivotY, tx, ty);
        isAnimating = true;
        zoomState.startMatrix.set(getImageMatrix());
        zoomState.animator = ValueAnimator.ofFloat(0, 1);
        zoomState.animator.setDuration(200);
        zoomState.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator animation) {
                final float value = animation.getAnimatedFraction();
                zoomState.currentMatrix.set(zoomState.startMatrix);
                float scale = 1.0f + (value * zoomState.scaleDelta);
                zoomState.currentMatrix.postScale(scale, scale, zoomState.pivotX, zoomState.pivotY);
                zoomState.currentMatrix.postTranslate(value * zoomState.translateX, value * zoomState.translateY);
                setImageMatrix(zoomState.currentMatrix);
            }
        });

        zoomState.animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(Animator animation) {
                // Touches are accepted again only after this runs.
                isAnimating = false;
            }
        });

        zoomState.animator.start();
    }

    private final class ClickRunnable implements Runnable {
        private ClickRunnable() {
        }

        @Override
        public final void run() {
            performClick();
        }
    }
}
