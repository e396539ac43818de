package org.galvalor.sdk.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The lock screen's RecyclerView; callers use only its touch listener type.
 */
public class EnhancedRecyclerView extends RecyclerView {
    public EnhancedRecyclerView(Context context) {
        super(context);
    }

    public EnhancedRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface MotionEventListener {
        void onMotionEvent(MotionEvent ev);
    }
}
