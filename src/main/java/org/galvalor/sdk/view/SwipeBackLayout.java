package org.galvalor.sdk.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.galvalor.sdk.activity.DismissActivity;
import org.galvalor.sdk.utils.CameraLauncher;

/**
 * The lock screen's page body: dragging it up from the target view (the camera icon) past a
 * quarter of its height opens the camera and closes the lock screen.
 */
public class SwipeBackLayout extends FrameLayout {
    public Callback callback;
    private View targetView;
    private float downY;
    private boolean dragging;
    private final Rect hit = new Rect();

    public SwipeBackLayout(Context context) {
        super(context);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTargetView(View view) {
        targetView = view;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && targetView != null) {
            targetView.getHitRect(hit);
            offsetDescendantRectToMyCoords((View) targetView.getParent() == this ? this : (View) targetView.getParent(), hit);
            dragging = hit.contains((int) ev.getX(), (int) ev.getY());
            downY = ev.getRawY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && dragging) {
            return downY - ev.getRawY() > 10;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            return super.onTouchEvent(ev);
        }
        float dy = Math.min(0, ev.getRawY() - downY);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                setTranslationY(dy);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (-dy > getHeight() / 4f && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    setTranslationY(0);
                    if (callback != null) {
                        callback.onSwipeFinished();
                    }
                    if (CameraLauncher.startCamera(getContext())) {
                        DismissActivity.dismiss();
                    }
                } else {
                    animate().translationY(0).setDuration(200L).start();
                }
                return true;
            default:
                return true;
        }
    }

    public interface Callback {
        void onSwipeFinished();
    }
}
