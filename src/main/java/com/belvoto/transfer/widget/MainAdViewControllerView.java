package com.belvoto.transfer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belvoto.R;

import java.util.ArrayList;

/**
 * Home-screen content that hosts the ad card layer (the child with id vAdContainer). Shown, the
 * card covers the content at translationX 0 and the registered views shrink behind it; slid away,
 * it parks maxTransX to the right with only its edge in view, and a tap on that edge brings it back.
 */
public class MainAdViewControllerView extends FrameLayout {

    private static final float CONTENT_SCALE = 0.8f;
    private static final long SLIDE_DURATION = 300L;

    /**
     * The sliding ad layer.
     */
    public ViewGroup adLayout;

    private int maxTransX;
    private final ArrayList<View> scalableViews = new ArrayList<View>();
    private AdDisplayListener adDisplayListener;
    private boolean touchOnParkedAd;

    public MainAdViewControllerView(Context context) {
        super(context);
    }

    public MainAdViewControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        adLayout = (ViewGroup) findViewById(R.id.vAdContainer);
    }

    public void setAdDisplayListener(AdDisplayListener listener) {
        this.adDisplayListener = listener;
    }

    public void setMaxTransX(int maxTransX) {
        this.maxTransX = maxTransX;
        if (adLayout.getTranslationX() > 0) {
            adLayout.setTranslationX(maxTransX);
        }
    }

    public void addScalableView(View view) {
        if (!scalableViews.contains(view)) {
            scalableViews.add(view);
        }
    }

    /**
     * Shows the ad layer and slides the card in, or hides the layer.
     */
    public void setShown(boolean shown) {
        if (shown) {
            adLayout.setVisibility(View.VISIBLE);
            slideIn();
        } else {
            adLayout.setVisibility(View.GONE);
            adLayout.setTranslationX(maxTransX);
            scaleContent(1f, false);
            if (adDisplayListener != null) {
                adDisplayListener.unlockDrawer();
            }
        }
    }

    /**
     * Slides a shown card away to its parked place, animated or at once.
     */
    public void slideAd(boolean animate) {
        if (adLayout.getVisibility() != View.VISIBLE || adLayout.getTranslationX() == maxTransX) {
            return;
        }
        if (animate) {
            adLayout.animate().translationX(maxTransX).setDuration(SLIDE_DURATION).start();
        } else {
            adLayout.animate().cancel();
            adLayout.setTranslationX(maxTransX);
        }
        scaleContent(1f, animate);
        if (adDisplayListener != null) {
            adDisplayListener.unlockDrawer();
        }
    }

    private void slideIn() {
        adLayout.animate().translationX(0).setDuration(SLIDE_DURATION).start();
        scaleContent(CONTENT_SCALE, true);
        if (adDisplayListener != null) {
            adDisplayListener.onMainCardShown();
        }
    }

    private void scaleContent(float scale, boolean animate) {
        for (View view : scalableViews) {
            if (animate) {
                view.animate().scaleX(scale).scaleY(scale).setDuration(SLIDE_DURATION).start();
            } else {
                view.animate().cancel();
                view.setScaleX(scale);
                view.setScaleY(scale);
            }
        }
    }

    private boolean isOnParkedAd(MotionEvent ev) {
        return adLayout != null && adLayout.getVisibility() == View.VISIBLE
                && adLayout.getChildCount() > 0 && adLayout.getTranslationX() > 0
                && ev.getX() >= adLayout.getLeft() + adLayout.getTranslationX()
                && ev.getY() >= adLayout.getTop() && ev.getY() < adLayout.getBottom();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchOnParkedAd = isOnParkedAd(ev);
        }
        return touchOnParkedAd || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchOnParkedAd) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                touchOnParkedAd = false;
                slideIn();
            } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                touchOnParkedAd = false;
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    public interface AdDisplayListener {
        /**
         * The card has slid in and covers the content.
         */
        void onMainCardShown();

        /**
         * The card is away; the drawer may open again.
         */
        void unlockDrawer();
    }
}
