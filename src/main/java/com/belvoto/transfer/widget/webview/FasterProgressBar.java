/*
 * Wraps a progress bar and a star view inflated from one layout, and exposes the bar so it can be
 * animated from outside. The star's looping animator is built and started by the owning browser
 * view through the package-private fields, while this class only stops it. Hiding the bar or
 * detaching it cancels the animator and clears the field, so the next fill builds a fresh one.
 */
package com.belvoto.transfer.widget.webview;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.belvoto.R;

public class FasterProgressBar extends FrameLayout {
    private ProgressBar progressBar;
    View flyStar;
    /**
     * Package-private so SearchBrowserView can build and start the loop here; null means no loop
     * exists yet or the last one was cancelled.
     */
    ObjectAnimator flyAnimator;

    public final static Interpolator accelerateInterpolator = new AccelerateInterpolator();

    public FasterProgressBar(Context context) {
        super(context);
        initViews();
    }

    public FasterProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private final void initViews() {
      LayoutInflater.from(
              getContext()).inflate(R.layout.faster_progress_bar, this);
        this.flyStar = findViewById(R.id.fly_star);
        this.progressBar = (ProgressBar) findViewById(R.id.progress_bar);
    }
  
    public ProgressBar getNormalProgressBar() {
        return progressBar;
    }
    
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility != View.VISIBLE) {
            cancelFlyAnimator();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelFlyAnimator();
    }

    /**
     * Cancels and drops the loop; if it had started, cancelling also ends it, which runs its end
     * listener and hides the star.
     */
    private void cancelFlyAnimator() {
        try {
            if (flyAnimator != null) {
            	flyAnimator.cancel();
            }
            flyAnimator = null;
        } catch (Exception e) {
        }
    }
}
