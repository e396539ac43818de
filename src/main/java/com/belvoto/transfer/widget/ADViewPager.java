package com.belvoto.transfer.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.belvoto.transfer.utils.CommonUtils;

import java.util.ArrayList;

/**
 * Pager of ad cards. The neighbouring cards peek in at both sides (the left and right padding,
 * drawn because padding does not clip), with a gap between cards. Each page the user reaches
 * counts as a seen ad and is reported to the listener.
 */
public class ADViewPager extends ViewPager {

    /**
     * The page views currently added to the pager; cleared by the owner when it goes away.
     */
    public ArrayList<View> cachedViews = new ArrayList<View>();

    private OnPageScrollStateListener pageScrollStateListener;

    public ADViewPager(Context context) {
        super(context);
        init(context);
    }

    public ADViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setClipToPadding(false);
        setPageMargin(CommonUtils.dpToPx(context, 8));
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (pageScrollStateListener != null) {
                    pageScrollStateListener.onAdClosed(position);
                }
            }
        });
    }

    public void setOnPageScrollStateListener(OnPageScrollStateListener listener) {
        this.pageScrollStateListener = listener;
    }

    public int getChildSpacing() {
        return getPageMargin();
    }

    public int getLeftIndicatorWidth() {
        return getPaddingLeft();
    }

    public int getRightIndicatorWidth() {
        return getPaddingRight();
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        cachedViews.add(child);
    }

    @Override
    public void removeView(View view) {
        super.removeView(view);
        cachedViews.remove(view);
    }

    public interface OnPageScrollStateListener {
        /**
         * The ad at this position has been shown; it is replaced when the cards are closed.
         */
        void onAdClosed(int adIndex);
    }
}
