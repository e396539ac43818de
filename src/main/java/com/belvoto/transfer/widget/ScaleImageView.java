/*
 * Zoomable, draggable image view that places its drawable only through the image matrix. imageRect
 * mirrors the drawn image's bounds in view pixels, and every matrix change applies the same scale
 * or offset to it, so gestures can clamp and snap without reading the matrix back. fitImage sets
 * the starting fit once both a drawable and a size exist. onTouchEvent turns pinches, drags and
 * taps into matrix updates, and animateZoom commits a target rect at once and then animates the
 * matrix toward it while touches are ignored.
 */
package com.belvoto.transfer.widget;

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

public class ScaleImageView extends ImageView {
    private static final String TAG = ScaleImageView.class.getSimpleName();

    private int viewWidth, viewHeight;

    private boolean pinching;
    /**
     * Finger distance at the previous pinch step; each move scales by the ratio to it.
     */
    private float lastPinchDistance;
    /**
     * Midpoint of the first two pointers, refreshed by every pointerDistance call and used as the
     * zoom pivot.
     */
    private float pinchCenterX, pinchCenterY;

    /**
     * Set once the finger passes touch slop and kept until the next down, so small later moves
     * still drag and the up is not treated as a tap.
     */
    private boolean moved;
    private float lastX, lastY;

    /**
     * Stays true from the second finger down until the gesture ends, so a finger left after a
     * pinch cannot drag and the up snaps the zoom instead of tapping.
     */
    private boolean touchingMultiple;

    private int touchSlop;
    private int longPressTimeout;
    private int doubleTapTimeout;

    private Matrix drawMatrix = new Matrix();

    private RectF imageRect = new RectF();
    private RectF tempRect = new RectF();

    /**
     * Bounds on the image width in pixels during a pinch, not scale factors.
     */
    private float maxScale, minScale;
    /**
     * Image height right after fitting, the reference for the 2x snap-back cap.
     */
    private float baseHeight;

    boolean animating;

    private long lastDownTime;
    private long lastTapTime;

    /**
     * Created once and reused, so removeCallbacks always cancels the same instance.
     */
    private ClickRunnable pendingClick;

    public ScaleImageView(Context context) {
        this(context, null);
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // position the image through the image matrix;
        setScaleType(ImageView.ScaleType.MATRIX);

        // get touch parameters;
        ViewConfiguration configuration = ViewConfiguration.get(context.getApplicationContext());
        touchSlop = configuration.getScaledTouchSlop();
        longPressTimeout = ViewConfiguration.getLongPressTimeout();
        doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    /**
     * Scales the drawable to the view width, centres it vertically and resets imageRect and the
     * pinch limits. Example: a 1000x500 drawable in a 500x800 view gives scale 0.5, height 250, y
     * 275, imageRect (0, 275, 500, 525), maxScale 1600 because 750 is below 800, minScale 250 and
     * baseHeight 250.
     */
    private void fitImage() {
        // image parameters;
        Drawable drawable = getDrawable();
        int contentWidth = getWidth();
        // Before the first layout the width is 0; onSizeChanged calls this again once sizes exist.
        if (drawable == null || contentWidth == 0) {
            return;
        }

        // get image and view parameters;
        int imageWidth = drawable.getIntrinsicWidth();
        int imageHeight = drawable.getIntrinsicHeight();

        float imageX = 0f;
        float imageY = 0f;

        // image bounds in drawable coordinates;
        imageRect.set(imageX, imageY, imageX + imageWidth, imageY + imageHeight);

        // scale and translate imageMatrix;
        drawMatrix.reset();

        float scale = viewWidth / imageRect.width();
        drawMatrix.postScale(scale, scale, 0f, 0f);

        // translate so the scaled image is vertically centered;
        float h = imageRect.height() * scale;
        float y = (viewHeight - h) / 2;

        // With the rect's origin at 0, tx is 0 and ty reduces to y, a pure vertical shift.
        float tx = 0 - (0 - (0 - imageRect.left) * scale);
        float ty = y - (0 - scale * (0 - imageRect.top));

        drawMatrix.postTranslate(tx, ty);
        setImageMatrix(drawMatrix);

        imageRect.set(0f, y, viewWidth, y + h);

        // Three times the fitted width, raised when needed so a short image can still grow to the
        // full view height.
        maxScale = imageRect.width() * 3;
        if (imageRect.height() * 3 < viewHeight) {
            maxScale = imageRect.width() * (viewHeight / imageRect.height());
        }

        minScale = viewWidth / 2;

        baseHeight = imageRect.height();

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;

        fitImage();
    }

    /**
     * Every event first cancels a pending single click, which is how a second tap within the
     * double-tap window suppresses the first tap's click.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        cancelPendingClick();

        // A down that returns false here means the rest of that gesture is not delivered to this
        // view.
        if (animating) {
            return false;
        }

        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() > 1) {
                    pinching = true;
                    touchingMultiple = true;
                    lastPinchDistance = pointerDistance(event);
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Lifting one of two fingers ends the pinch, but touchingMultiple stays set, so
                // the remaining finger does not drag.
                if (event.getPointerCount() == 2) {
                    pinching = false;
                }
                break;

            case MotionEvent.ACTION_DOWN:
                lastDownTime = SystemClock.uptimeMillis();

                lastX = event.getX();
                lastY = event.getY();

                moved = false;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touchingMultiple) {
                    boolean heightOk = imageRect.width() <= viewWidth;
                    boolean widthOk = imageRect.height() <= viewHeight;
                    if (heightOk || widthOk) {
                        if (heightOk && widthOk) {
                            // Image inside the view both ways: zoom so its width matches the view,
                            // pivoting on the centre; a width of 250 in a 500 view gives factor 2.
                            animateZoom(viewWidth / imageRect.width(), viewWidth / 2, viewHeight / 2);
                        } else if (widthOk) {
                            // Height fits but width overflows: factor 1 keeps the size and only
                            // lets animateZoom recentre vertically and pull the side edges back to
                            // the view.
                            animateZoom(1f, viewWidth / 2, viewHeight / 2);
                        }
                    } else if (baseHeight * 2 > viewHeight) {
                        if (imageRect.height() > baseHeight * 2) {
                            animateZoom(baseHeight * 2 / imageRect.height(), pinchCenterX, pinchCenterY);
                        }
                    } else {
                        float scale = viewWidth / imageRect.width();
                        float scaleH = viewHeight / imageRect.height();
                        // Takes the larger of the two fill factors, the smallest shrink that makes
                        // one side match the view: 1200x1600 in 500x800 gives 0.417 and 0.5, so
                        // 0.5 and a 600x800 image.
                        animateZoom(!(scale >= scaleH) ? scaleH : scale, event.getX(), event.getY());
                    }
                } else if (action == MotionEvent.ACTION_UP && !moved
                        && (SystemClock.uptimeMillis() - lastDownTime) < longPressTimeout) {
                    // make sure to process double tap at the first time;
                    if ((SystemClock.uptimeMillis() - lastTapTime) < doubleTapTimeout) {
                        // Reset so that a third quick tap starts a new pair instead of forming
                        // another double tap.
                        lastTapTime = 0;

                        float touchedX = event.getX();
                        float touchedY = event.getY();
                        // Rounded equality holds after fitImage, or after animateZoom to viewWidth /
                        // width. The fitted image zooms to 2x, or to the view height if 2x would
                        // still not fill it.
                        if (Math.round(imageRect.width()) == viewWidth) {
                            if (imageRect.height() * 2 > viewHeight) {
                                animateZoom(2.0f, touchedX, touchedY);
                            } else {
                                // Example: a fitted 500x250 image in an 800-high view gets factor
                                // 3.2, reaching 800 high, centred on the view's vertical middle.
                                animateZoom(viewHeight / imageRect.height(), touchedX, viewHeight / 2);
                            }

                        } else if (imageRect.width() > 0) {
                            animateZoom(viewWidth / imageRect.width(), touchedX, touchedY);
                        }
                    } else {
                        // First tap: the click runs after the double-tap timeout unless another
                        // touch event cancels it first.
                        lastTapTime = SystemClock.uptimeMillis();
                        if (pendingClick == null) {
                            pendingClick = new ClickRunnable();
                        }
                        postDelayed(pendingClick, doubleTapTimeout);
                    }
                }
                pinching = false;
                touchingMultiple = false;
                break;

            case MotionEvent.ACTION_MOVE:
                // prepare parameters;
                float currentX = event.getX();
                float currentY = event.getY();

                float deltaX = currentX - lastX;
                float deltaY = currentY - lastY;

                // deal with pinching event;
                if (pinching && event.getPointerCount() > 1) {
                    float currentDistance = pointerDistance(event);
                    // The change is damped to 90 percent: a distance ratio of 1.2 scales by 1.18,
                    // and 0.8 by 0.82.
                    float rate = currentDistance / lastPinchDistance;
                    if (rate < 1) {
                        rate = 1 - (1 - rate) * 0.9f;
                    } else {
                        rate = 1 + (rate - 1) * 0.9f;
                    }

                    float newWidth = imageRect.width() * rate;
                    float newHeight = imageRect.height() * rate;

                    // do not set too small or too large for width;
                    if (newWidth <= minScale) {
                        // Too small: this step is skipped and lastPinchDistance is kept, so the
                        // next move measures from the older distance.
                        break;
                    }

                    if (newWidth >= maxScale) {
                        // The rate is reduced so the width lands exactly on maxScale.
                        rate = maxScale / imageRect.width();
                        newWidth = imageRect.width() * rate;
                        newHeight = imageRect.height() * rate;
                    }

                    drawMatrix.set(getImageMatrix());
                    drawMatrix.postScale(rate, rate, pinchCenterX, pinchCenterY);
                    setImageMatrix(drawMatrix);

                    // Same pivot rule as the matrix: each edge becomes the centre minus its scaled
                    // distance from the centre, keeping imageRect matched to the drawn image.
                    imageRect.top = pinchCenterY - (pinchCenterY - imageRect.top) * rate;
                    imageRect.bottom = imageRect.top + newHeight;
                    imageRect.left = pinchCenterX - (pinchCenterX - imageRect.left) * rate;
                    imageRect.right = imageRect.left + newWidth;
                    lastPinchDistance = currentDistance;

                    break;
                }

                if (touchingMultiple) {
                    break;
                }

                // if slip enough, or already moved, then to be processed;
                if (moved || (Math.abs(deltaX) > touchSlop || Math.abs(deltaY) > touchSlop)) {
                    // Until slop is passed, lastX and lastY stay at the down point, so the deltas
                    // measure total travel; after that they are per move.
                    moved = true;
                    tempRect.set(imageRect);

                    // clamp the drag so the image edges stay within the view;
                    if (tempRect.height() > viewHeight || tempRect.width() > viewWidth) {
                        // Panning happens only while the image overflows the view; each axis is
                        // checked on the rect shifted by the full delta.
                        drawMatrix.set(getImageMatrix());
                        tempRect.offset(deltaX, deltaY);

                        if (tempRect.height() <= viewHeight) {
                            deltaY = 0f;
                        } else if (tempRect.top >= 0) {
                            // Shift only far enough to put the top at 0: top -30 with delta 50
                            // becomes delta 30. The bottom and the side edges are clamped the same
                            // way.
                            deltaY = -imageRect.top;
                        } else if (tempRect.bottom <= viewHeight) {
                            deltaY = viewHeight - imageRect.bottom;
                        }

                        if (tempRect.width() < viewWidth) {
                            deltaX = 0f;
                        } else if (tempRect.left >= 0) {
                            deltaX = - imageRect.left;
                        } else if (tempRect.right <= viewWidth) {
                            deltaX = viewWidth - imageRect.right;
                        }

                        drawMatrix.postTranslate(deltaX, deltaY);
                        setImageMatrix(drawMatrix);

                        imageRect.offset(deltaX, deltaY);
                    }

                    lastX = currentX;
                    lastY = currentY;
                }

                break;
        }

        return true;
    }

    /**
     * Uses only pointers 0 and 1, and stores their midpoint as the pinch centre.
     */
    private float pointerDistance(MotionEvent event) {
        float x1 = event.getX(0);
        float x2 = event.getX(1);

        float y1 = event.getY(0);
        float y2 = event.getY(1);

        this.pinchCenterX = (x1 + x2) / 2;
        this.pinchCenterY = (y1 + y2) / 2;


        return (float) Math.sqrt(Math.pow(x1 - x2, 2.0d) + Math.pow(y1 - y2, 2.0d));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Stops the delayed click from running after the view leaves its window.
        cancelPendingClick();
    }

    private void cancelPendingClick() {
        if (pendingClick != null) {
            removeCallbacks(pendingClick);
        }
    }

    private final class ClickRunnable implements Runnable {
        @Override
        public void run() {
            performClick();
        }
    }

    /**
     * Computes the final rect for scaling by scaleTo around the centre, then a shift that centres
     * the image vertically when it fits, or else pulls any edge that exposes a gap back to the
     * view border; horizontally, only the edges are clamped.
     */
    private void animateZoom(float scaleTo, float centerX, float centerY) {
        float desWidth = imageRect.width() * scaleTo;
        float desHeight = imageRect.height() * scaleTo;

        // Example: rect (0, 275, 500, 525) scaled by 2 around (100, 400) gives top 150, height
        // 500, left -100 and width 1000; the height fits 800, so transY is 150 - 150 = 0.
        float desTop = centerY - (centerY - imageRect.top) * scaleTo;
        float desBottom = desTop + desHeight;

        float desLeft = centerX - (centerX - imageRect.left) * scaleTo;
        float desRight = desLeft + desWidth;

        float transY = 0;
        if (desHeight <= viewHeight) {
            transY = (viewHeight - desHeight) / 2 - desTop;
            desTop = (viewHeight - desHeight) / 2;
        } else {
            if (desTop > 0) {
                transY = -desTop;
                desTop = 0;
            }
            if (desBottom < viewHeight) {
                transY = viewHeight - desBottom;
                desTop += transY;
            }
        }

        float transX = 0;
        if (desLeft > 0) {
            transX = -desLeft;
            desLeft = 0;
        }
        // Example: left -500 and width 1000 scaled by 0.6 around x 0 give left -300 and right 300;
        // in a 500-wide view transX is 200 and left becomes -100.
        if (desRight < viewWidth) {
            transX = viewWidth - desRight;
            desLeft += transX;
        }

        imageRect.left = desLeft;
        imageRect.right = desLeft + desWidth;
        imageRect.top = desTop;
        imageRect.bottom = desTop + desHeight;

        final ZoomAnimation animation = new ZoomAnimation(scaleTo, centerX, centerY, transX, transY);
        // Set before the animation starts so touches during it are ignored.
        animating = true;

        animation.startMatrix.set(getImageMatrix());
        animation.animator = ValueAnimator.ofFloat(0, 1);
        animation.animator.setDuration(200);
        animation.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation2) {
                float progress = animation2.getAnimatedFraction();
                animation.animMatrix.set(animation.startMatrix);
                // Scale and shift grow linearly from the start matrix, so at progress 1 they match
                // the new imageRect; scaleTo 2 at half progress scales by 1.5 and moves half of
                // the shift.
                float scaleP = 1 + animation.scaleDelta * progress;
                animation.animMatrix.postScale(scaleP, scaleP, animation.centerX, animation.centerY);
                animation.animMatrix.postTranslate(animation.transX * progress, animation.transY * progress);
                setImageMatrix(animation.animMatrix);
            }
        });
        animation.animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation2) {
                animating = false;
            }
        });
        animation.animator.start();
    }

    final class ZoomAnimation {
        public float scaleDelta;
        ValueAnimator animator;
        Matrix startMatrix = new Matrix();
        Matrix animMatrix = new Matrix();
        public float centerX, centerY;
        public float transX, transY;

        public ZoomAnimation(float scaleTo, float centerX, float centerY, float transX, float transY) {
            this.scaleDelta = scaleTo - 1;
            this.centerX = centerX;
            this.centerY = centerY;
            this.transX = transX;
            this.transY = transY;
        }
    }
}
