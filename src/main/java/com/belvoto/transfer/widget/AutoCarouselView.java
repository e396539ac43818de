/*
 * Auto-playing, looping pager with a row of radio-button indicators. setPagerAdapter wraps the
 * caller's adapter in LoopPagerAdapter; when there is more than one page, it adds a copy of the
 * last page before the first and a copy of the first after the last. When scrolling settles on a
 * copy, the pager jumps without animation to the matching real page. A handler message advances
 * one page every 5000 ms and reschedules itself. A touch cancels it and lets the pager use its own
 * scroll durations, and lifting the finger schedules it again.
 */
package com.belvoto.transfer.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.Scroller;

import com.belvoto.R;
import com.belvoto.transfer.utils.SafeHandler;

import java.lang.reflect.Field;

/**
 * <code>AutoCarouselView</code> is a ViewPager which plays the slideshow automatically.
 * It creates a {@code LoopPagerAdapter} which contains the real {@code PagerAdapter}
 * and adds an extra page at each end so the pages loop.
 */
public class AutoCarouselView extends FrameLayout
        implements ViewPager.OnPageChangeListener, SafeHandler.MessageCallback {

    /**
     * The what value of the auto-play message; onMessage does not check it and advances on any
     * message it receives.
     */
    private static final int MSG_AUTO_PLAY = 2;

    private ViewPager viewPager;
    private IndexedRadioGroup indicatorGroup;

    private SafeHandler autoPlayHandler = new SafeHandler(this);
    private LoopPagerAdapter adapter;
    private DurationScroller scroller;

    public AutoCarouselView(Context context) {
        super(context);
        init(context);
    }

    public AutoCarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AutoCarouselView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Initialize the {@code AutoCarouselView}, and replace the inner {@code Scroller}
     * of {@code viewPager} with {@code DurationScroller}
     *
     * @param context The app's context
     */
    private void init(Context context) {
        inflate(context, R.layout.layout_auto_carousel, this);
        viewPager = (ViewPager) findViewById(R.id.vp);
        viewPager.addOnPageChangeListener(this);
        try {
            // Installs DurationScroller into the pager's private mScroller field by reflection.
            // Any failure is swallowed and the pager keeps its own scroller; scroller stays null
            // if the field lookup itself fails.
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            scroller = new DurationScroller(context, new AccelerateInterpolator());
            field.set(viewPager, scroller);
        } catch (Exception e) {
        }
        indicatorGroup = (IndexedRadioGroup) findViewById(R.id.radioGroup);
    }

    /**
     * Set your own {@code PagerAdapter}.
     *
     * @param adapter Your PagerAdapter
     */
    public void setPagerAdapter(PagerAdapter adapter) {
        if (viewPager != null) {
            if (this.adapter != null) {
                // Detaches the old wrapper's observer from its wrapped adapter, so later changes
                // there no longer rebuild this view's indicators.
                this.adapter.wrappedAdapter.unregisterDataSetObserver(this.adapter.observer);
            }
            this.adapter = new LoopPagerAdapter(adapter);
            viewPager.setAdapter(this.adapter);
            autoPlayHandler.removeCallbacksAndMessages(null);
            // Indicators count the real pages, not the wrapper's count with its two extra copies.
            updateIndicators(adapter.getCount());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                autoPlayHandler.removeCallbacksAndMessages(null);
                if (scroller != null) {
                    scroller.setFixedDuration(false);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Auto-play resumes 5 s after the gesture ends. The scroller keeps the pager's
                // durations until onMessage switches it back to the fixed one.
                autoPlayHandler.sendEmptyMessageDelayed(MSG_AUTO_PLAY, 5000);
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    final void updateIndicators(final int count) {
        // Cancel the pending auto-scroll.
        autoPlayHandler.removeCallbacksAndMessages(null);
        Context context = getContext();
        int childCount = indicatorGroup.getChildCount();
        indicatorGroup.removeAllViews();
        int indexToCheck = 0;
        // childCount was read before removeAllViews emptied the group. The selection keeps its
        // distance from the end: with 3 old buttons, index 2 checked and a new count of 5, the
        // result is 2 + 5 - 3 = 4.
        if (childCount > 0) {
            indexToCheck = indicatorGroup.getCheckedIndex() + count - childCount;
        }
        RadioButton radioButton;
        for (int i = 0; i < count; i++) {
            radioButton = new RadioButton(context);
            if (i == indexToCheck) {
                radioButton.setChecked(true);
            }
            radioButton.setButtonDrawable(R.drawable.radio_indicator_drawable);
            indicatorGroup.addView(radioButton);
        }
        indicatorGroup.setCheckedIndex(indexToCheck);
        // Page 0 is the copy of the last page when looping. The posted step checks the first
        // indicator and, if there are at least two pages, moves without animation to page 1, the
        // first real page.
        if (count > 0 && viewPager.getCurrentItem() == 0) {
            autoPlayHandler.post(new Runnable() {
                @Override
                public final void run() {
                    indicatorGroup.setCheckedIndex(0);
                    if (count > 1) {
                        viewPager.setCurrentItem(1, false);
                    }
                }
            });
        }
        autoPlayHandler.sendEmptyMessageDelayed(MSG_AUTO_PLAY, 5000);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops auto-play so that no advance runs while the view is detached.
        autoPlayHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public final void onPageSelected(int position) {
        // Map the position to the user's original position.
        int realPosition = 0;
        // Maps the pager position to a real index. With 3 real pages the pager has 5, so 0 maps to
        // 2, 4 maps to 0, and 1..3 map to 0..2.
        if (position == 0) {
            realPosition = adapter.realCount - 1;
        } else if (position == adapter.getCount() - 1) {
            realPosition = 0;
        } else {
            realPosition = position - 1;
        }
        // If a middle index is already checked, the check moves one index further: with realCount
        // 4, index 1 checked and realPosition 1, index 2 gets checked.
        if (realPosition != 0 && realPosition < adapter.realCount - 1
                && indicatorGroup.getCheckedIndex() == realPosition) {
            realPosition++;
        }
        indicatorGroup.setCheckedIndex(realPosition);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        // The jump waits until scrolling is idle, so the swipe onto a copy finishes its animation
        // first. getCount() - 2 is the last real page and 1 is the first.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            int currentItem = viewPager.getCurrentItem();
            if (currentItem == 0) {
                viewPager.setCurrentItem(adapter.getCount() - 2, false);
            } else if (currentItem == adapter.getCount() - 1) {
                viewPager.setCurrentItem(1, false);
            }
        }
    }

    @Override
    public final void onMessage(Message msg) {
        // With no adapter there is nothing to advance, and the message is not rescheduled.
        if (adapter == null) {
            return;
        }
        // Auto-play always slides with the fixed 1000 ms duration, which undoes the mode set on
        // touch.
        if (scroller != null && !scroller.useFixedDuration) {
            scroller.setFixedDuration(true);
        }
        int currentItem = viewPager.getCurrentItem() + 1;
        // Past the last wrapper page, it wraps to page 1: with 5 wrapper pages, position 4 + 1 = 5
        // becomes 1.
        if (currentItem == adapter.getCount()) {
            currentItem = 1;
        }
        viewPager.setCurrentItem(currentItem, true);
        // Reschedules itself, so advancing repeats every 5 s until a touch, an adapter change or a
        // detach cancels it.
        autoPlayHandler.sendEmptyMessageDelayed(MSG_AUTO_PLAY, 5000);
    }

    private final class LoopPagerAdapter extends PagerAdapter {

        private PagerAdapter wrappedAdapter;
        private SparseArray<Object> viewCache = new SparseArray<>();
        int realCount;
        private boolean looping;
        private DataSetObserver observer;

        public LoopPagerAdapter(PagerAdapter wrappedAdapter) {
            this.wrappedAdapter = wrappedAdapter;
            observer = new DataSetObserver() {
                @Override
                public final void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public final void onInvalidated() {
                    notifyDataSetChanged();
                }
            };
            wrappedAdapter.registerDataSetObserver(observer);
            realCount = wrappedAdapter.getCount();
            // Looping needs at least two real pages; a single page or an empty adapter is shown as
            // is, without copies.
            looping = realCount > 1 ? true : false;
        }

        @Override
        public final void notifyDataSetChanged() {
            realCount = wrappedAdapter.getCount();
            looping = realCount > 1 ? true : false;
            super.notifyDataSetChanged();
            updateIndicators(realCount);
        }

        @Override
        public final int getCount() {
            // Reads the wrapped count directly, so the count follows the adapter even before
            // notifyDataSetChanged refreshes realCount; only looping is cached.
            return looping ? wrappedAdapter.getCount() + 2 : wrappedAdapter.getCount();
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            int realPosition = position;
            if (looping) {
                // Same mapping as in onPageSelected: with 3 real pages, wrapper page 0 asks the
                // wrapped adapter for real page 2 and wrapper page 4 asks it for real page 0.
                if (position == 0) {
                    realPosition = wrappedAdapter.getCount() - 1;
                } else if (position == getCount() - 1) {
                    realPosition = 0;
                } else {
                    realPosition = position - 1;
                }
            }
            // The returned object is cast to View, so the wrapped adapter must return its page
            // views as item objects.
            Object object = wrappedAdapter.instantiateItem(container, realPosition);
            //noinspection ConstantConditions
            viewCache.put(realPosition, ((View) object).getTag());
            if (position != realPosition) {
                viewCache.put(position, ((View) object).getTag());
            }
            return object;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            wrappedAdapter.destroyItem(container, position, object);
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            return wrappedAdapter.isViewFromObject(view, object);
        }
    }

    /**
     * This scroller has only one duration to control the interval of scrolling,
     * even the scroll is triggered when user's touching.
     *
     */
    private static final class DurationScroller extends Scroller {
        /**
         * Fixed slide time in milliseconds, used when fixed mode is on and for every four-argument
         * startScroll.
         */
        private final static int FIXED_DURATION = 1000;
        private boolean useFixedDuration = true;

        public DurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        /**
         * Turn on/off the fixed duration to control the sliding duration of
         * the auto-play behavior.
         *
         * @param enabled Whether use the fixed duration. True is on, false is off.
         */
        public final void setFixedDuration(boolean enabled) {
            if (useFixedDuration != enabled) {
                useFixedDuration = enabled;
            }
        }

        @Override
        public final void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Ignore received duration if we don't want the duration, but use fixed.
            super.startScroll(startX, startY, dx, dy,
                    useFixedDuration ? FIXED_DURATION : duration);
        }

        @Override
        public final void startScroll(int startX, int startY, int dx, int dy) {
            // Ignore received duration, use fixed one instead.
            super.startScroll(startX, startY, dx, dy, FIXED_DURATION);
        }
    }
}
