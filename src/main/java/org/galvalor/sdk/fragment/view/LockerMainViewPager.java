package org.galvalor.sdk.fragment.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The lock screen's pager: blank page (unlock) and the charging page.
 */
public class LockerMainViewPager extends ViewPager {

    public LockerMainViewPager(Context context) {
        super(context);
    }

    public LockerMainViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
