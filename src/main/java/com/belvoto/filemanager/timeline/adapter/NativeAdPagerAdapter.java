/*
 * Pages a list of native ads through a ViewPager, one card per ad, and binds each card's AdView to
 * its ad and the shared Volley image loader. When the pager destroys a page, its view is kept by
 * position and reused the next time that position is instantiated. A card is therefore inflated
 * only when no detached view is waiting for that position.
 */
package com.belvoto.filemanager.timeline.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.ImageLoader;
import com.facebook.ads.NativeAd;
import com.belvoto.R;
import com.belvoto.transfer.widget.AdView;

import java.util.List;

/**
 * 类描述：ad软件列表PageView适配器
 */
public final class NativeAdPagerAdapter extends PagerAdapter
{

    private List<NativeAd> nativeAds;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    /**
     * Detached page views keyed by pager position. An entry exists only between destroyItem and
     * the next instantiateItem for that same position.
     */
    private SparseArray<View> viewCache = new SparseArray<>();

    public NativeAdPagerAdapter(Context context, List<NativeAd> nativeAds, ImageLoader imageLoader)
    {
        this.nativeAds = nativeAds;
        inflater = LayoutInflater.from(context);
        this.imageLoader = imageLoader;
    }

    @Override
    public int getCount()
    {
        return nativeAds.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // Pages are identified by the view itself, because instantiateItem returns the view as the
        // page object.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((View) object);
        viewCache.put(position, (View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        View view = viewCache.get(position);
        if (view == null)
        {
            view = inflater.inflate(R.layout.filemanager_timeline_card, container, false);
        }
        else
        {
            // The entry is removed once taken, so the cache never holds a view that is attached to
            // the container.
            viewCache.remove(position);
        }
        AdView adView = (AdView) view.findViewById(R.id.adView);
        NativeAd nativeAd = nativeAds.get(position);
        // The view is rebound every time, so a reused card always shows the ad for its current
        // position.
        adView.setImageLoader(imageLoader);
        adView.setNativeAd(nativeAd);
        container.addView(view);
        return view;
    }
}
