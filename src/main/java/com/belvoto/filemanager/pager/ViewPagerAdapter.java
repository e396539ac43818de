/*
 * Serves a fixed list of prebuilt views as ViewPager pages, adding a page's view when it is
 * instantiated and removing it when it is destroyed.
 */
package com.belvoto.filemanager.pager;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public final class ViewPagerAdapter extends PagerAdapter {
    private List<View> pages;

    public ViewPagerAdapter(List<View> _pages)
    {
        pages = _pages;
    }

    @Override
    public int getCount()
    {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // Each page view is its own key, since instantiateItem returns the view itself.
        return view == object;
    }

    @Override
    public Object instantiateItem(View container, int position)
    {

        try
        {
            // A View can have only one parent, so a page still attached elsewhere is detached
            // before it is added at index 0.
            if (pages.get(position).getParent() == null)
            {
                ((ViewPager) container).addView(pages.get(position), 0);
            } else
            {
                ((ViewGroup) pages.get(position).getParent()).removeView(pages.get(position));
                ((ViewPager) container).addView(pages.get(position), 0);
            }
        } catch (Exception ex)
        {
            // Failures are only printed, and the page view is returned either way.
            ex.printStackTrace();
        }

        return pages.get(position);
    }

    @Override
    public void destroyItem(View container, int position, Object object)
    {

        if (pages.get(position) != null)
        {
            ((ViewPager) container).removeView(pages.get(position));
        }
    }
}
