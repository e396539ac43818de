package org.galvalor.sdk.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * RecyclerView that hands every touch event to its motion listener before handling it.
 */
public class EnhancedRecyclerView extends RecyclerView {
    private MotionEventListener motionEventListener;

    public EnhancedRecyclerView(Context context) {
        super(context);
    }

    public EnhancedRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMotionEventListener(MotionEventListener listener) {
        motionEventListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (motionEventListener != null) {
            motionEventListener.onMotionEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    public interface MotionEventListener {
        void onMotionEvent(MotionEvent ev);
    }
}
