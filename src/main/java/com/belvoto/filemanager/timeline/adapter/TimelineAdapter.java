/*
 * Drives the timeline list. Each row is either a TimelineEntry card (time label, clickable title
 * and content) or a SponsoredItem row holding a pager of native ads, and getItemViewType maps
 * these to view types 0 and 1. A picture or video entry's content is a three-column GridAdapter
 * grid. Any other entry's content is one inflated row per item with a checkbox. The constructor
 * builds a Volley queue and image loader for ad images, and an ImageCache named "timeline_grid"
 * that every grid adapter shares. setItems swaps the data and drops the per-position grid and
 * ad-adapter caches.
 */
package com.belvoto.filemanager.timeline.adapter;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.facebook.ads.NativeAd;
import com.belvoto.R;
import com.belvoto.filemanager.FileExplorerActivity;
import com.belvoto.filemanager.fragment.FileManagerHomeFragment;
import com.belvoto.filemanager.timeline.model.SponsoredItem;
import com.belvoto.filemanager.timeline.model.TimelineEntry;
import com.belvoto.filemanager.timeline.model.TimelineItem;
import com.belvoto.filemanager.widget.InScrollGridView;
import com.belvoto.imageloader.core.ImageCache;
import com.belvoto.transfer.model.BaseItem;
import com.belvoto.transfer.model.Picture;
import com.belvoto.transfer.model.Song;
import com.belvoto.transfer.model.Video;
import com.belvoto.transfer.utils.CommonUtils;
import com.belvoto.transfer.utils.FileUtils;
import com.belvoto.transfer.widget.ADViewPager;
import com.belvoto.transfer.widget.PaddingCheckBox;
import com.belvoto.transfer.widget.PickResourceItemView;
import com.belvoto.transfer.widget.RoundRectImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 类描述：时间轴列表适配器
 */
public final class TimelineAdapter extends BaseAdapter
{
    public List<TimelineItem> items = new ArrayList<TimelineItem>();
    public FileManagerHomeFragment fragment;
    /**
     * GridViews keyed by list position. buildContent reads it, releaseGridAdapters walks it, and
     * setItems clears it.
     */
    public SparseArray<GridView> gridViews = new SparseArray<GridView>();
    /**
     * Ad pager adapters keyed by list position, so that rebinding a row at the same position
     * reattaches the same adapter instead of building a new one.
     */
    public SparseArray<NativeAdPagerAdapter> adPagerAdapters = new SparseArray<>();
    public RequestQueue requestQueue;
    public Context context;

    private LayoutInflater inflater;
    private ImageLoader volleyImageLoader;
    private ImageCache imageLoader;//卡片里Grid图片的imageLoader

    public TimelineAdapter(Context context, FileManagerHomeFragment fragment)
    {
        this.context = context;
        this.fragment = fragment;
        this.inflater = LayoutInflater.from(context);
        requestQueue = Volley.newRequestQueue(context);
        // Ad card images load through this Volley queue. FileExplorerActivity.EmptyImageCache is
        // supplied as the loader's cache.
        volleyImageLoader = new ImageLoader(requestQueue, new FileExplorerActivity.EmptyImageCache());
        // Uses the application context so the shared cache does not hold on to the activity.
        ImageCache.ImageCacheConfigBuilder imgCCfgBilder = new ImageCache.ImageCacheConfigBuilder(
                context.getApplicationContext(), "timeline_grid");
        imageLoader = ImageCache.getInstance(imgCCfgBilder);
    }

    /**
     * The order matters. releaseGridAdapters must run before gridViews is cleared, because it
     * walks gridViews. The caller's elements are copied into this adapter's own list. If the
     * adapter's own items list is passed in, clear() empties it first and the adapter ends up
     * empty.
     */
    public void setItems(List<TimelineItem> items)
    {
        this.items.clear();
        releaseGridAdapters();
        this.gridViews.clear();
        this.adPagerAdapters.clear();
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int i)
    {
        return items.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup)
    {
        TimeHolder holder;
        if (convertView == null)
        {
            // The view type is checked only when inflating. A recycled convertView already matches
            // its position's type because ListView recycles views per getItemViewType.
            int type = getItemViewType(position);
            if (type == 0)
            {
                convertView = inflater.inflate(R.layout.filemanager_timeline_item, viewGroup, false);
                holder = new ContentHolder(convertView);
            }
            else
            {
                convertView = inflater.inflate(R.layout.filemanager_timeline_ad_item, viewGroup, false);
                holder = new AdHolder(convertView);
            }
            convertView.setTag(holder);
        }
        else
        {
            holder = (TimeHolder) convertView.getTag();
        }
        // Branches on the holder class. Because the holder matches the view type, the casts to
        // TimelineEntry and SponsoredItem below line up with the items.
        if (holder instanceof ContentHolder)
        {
            //处理普通项目
            ContentHolder contentHolder = (ContentHolder) holder;
            final TimelineEntry entry = (TimelineEntry) items.get(position);
            contentHolder.timeText.setText(entry.getLabel());
            contentHolder.titleGroup.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (entry.count == 18)
                    {//显示下载
                        ((FileExplorerActivity) context).openDownloads(false);
                        return;
                    }
                    // Selection mode is left before navigating. subtitle is also what buildContent
                    // passes to GridAdapter as targetPath, so the title and the grid's "more" cell
                    // open the same folder with the same title.
                    Bundle bundle = new Bundle();
                    bundle.putString("title", entry.title);
                    if (fragment.isSelectionMode())
                    {
                        ((FileExplorerActivity) context).exitSelectionMode();
                    }
                    ((FileExplorerActivity) context).openFolder(entry.subtitle, bundle);
                }
            });

            contentHolder.title.setText(entry.title);
            LinearLayout contentGroup = contentHolder.content;
            // Rebuilt on every bind, so a recycled row never keeps another entry's content.
            buildContent(contentGroup, entry.items, position, entry.title, entry.subtitle);
        }
        else if (holder instanceof AdHolder)
        {
            //处理Ad项目
            AdHolder adHolder = (AdHolder) holder;
            SponsoredItem sponsoredItem = (SponsoredItem) items.get(position);
            adHolder.timeText.setText(sponsoredItem.getLabel());
            ADViewPager adPager = adHolder.pager;
            List<NativeAd> ads = sponsoredItem.ads;

            //试着取该position对应的adapter，没有就新建并记住
            NativeAdPagerAdapter adapter = adPagerAdapters.get(position);
            if (adapter == null)
            {
                // The adapter keeps the ads list from the first bind at this position. setItems
                // clears this map, so new data gets new adapters.
                adapter = new NativeAdPagerAdapter(context.getApplicationContext(), ads,
                        volleyImageLoader);
                adPager.setAdapter(adapter);
                adPagerAdapters.put(position, adapter);
            }
            else
            {
                //有则直接复用
                adPager.setAdapter(adPagerAdapters.get(position));
            }
        }
        return convertView;
    }

    //区分普通项目和广告项目
    @Override
    public int getViewTypeCount()
    {
        // This must stay 2, matching the values 0 and 1 that getItemViewType returns.
        return 2;
    }

    @Override
    public void notifyDataSetChanged()
    {
        super.notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position)
    {
        // Any item that is not a TimelineEntry counts as an ad row, and getView casts it to
        // SponsoredItem.
        return items.get(position) instanceof TimelineEntry ? 0 : 1;
    }

    /**
     * The first item decides the layout for the whole entry, so an entry's items list must not be
     * empty; items.get(0) would throw on an empty list.
     */
    private void buildContent(LinearLayout contentGroup, final List<BaseItem> items,
            int position, final String title, final String targetPath)
    {
        // Clears the views left by the previous bind, so recycled rows do not pile up children.
        contentGroup.removeAllViews();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (items.get(0) instanceof Picture || items.get(0) instanceof Video)
        {//处理图片和视频项目
            int marginDp = 8;
            int marginPx = CommonUtils.dpToPx(context, marginDp);
            params.leftMargin = marginPx;
            params.rightMargin = marginPx;
            params.bottomMargin = marginPx;
            GridView gridView;
            // A new grid is built only when gridViews has nothing for this position.
            if (gridViews.get(position) == null)
            {
                //如果该position对应的gridview没被创建过，则创建
                gridView = new InScrollGridView(context);
                // Three columns matches GridAdapter, which divides the screen width by 3 for its
                // cells and caps them at nine, giving at most three rows.
                gridView.setNumColumns(3);
                gridView.setHorizontalSpacing(CommonUtils.dpToPx(context, 3));
                gridView.setVerticalSpacing(CommonUtils.dpToPx(context, 3));
                gridView.setAdapter(new GridAdapter(context, inflater, items, fragment, title, targetPath, imageLoader));
            }
            else
            {
                gridView = gridViews.get(position);
            }
            contentGroup.addView(gridView, params);
        }
        else
        {
            // Each item gets its own LinearLayout wrapper with the row layout inflated into it.
            // Tapping the wrapper opens the file.
            int length = items.size();
            PaddingCheckBox.OnCheckChangedListener listener = null;
            for (int i = 0; i < length; i++)
            {
                final BaseItem item = items.get(i);
                LinearLayout linearLayout = new LinearLayout(context);
                contentGroup.addView(linearLayout, params);
                //绑定项目item
                inflater.inflate(R.layout.timeline_content_linear_item, linearLayout);
                linearLayout.setClickable(true);
                linearLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        FileUtils.openFile(context, item.getFile());
                    }
                });

                final PickResourceItemView pickResourceItem = (PickResourceItemView) linearLayout.findViewById(
                        R.id.timeline_pick_resource_item);
                final RoundRectImageView leftIcon = (RoundRectImageView) linearLayout.findViewById(R.id.ivLeftIcon);
                final PaddingCheckBox rightActionCheckBox = pickResourceItem.getRightActionCB();
                rightActionCheckBox.setClickable(true);
                rightActionCheckBox.setChecked(item.checked);
                listener = new PaddingCheckBox.OnCheckChangedListener()
                {
                    @Override
                    public void onCheckChanged(boolean checked)
                    {
                        // Same toggle rule as the grid: the item's own flag is flipped, the
                        // fragment is told through openItem, and the checkbox is synced to the
                        // flag.
                        boolean newChecked = !item.checked;
                        item.checked = newChecked;
                        fragment.openItem(item);
                        rightActionCheckBox.setChecked(newChecked);
                    }
                };
                rightActionCheckBox.setOnCheckChangedListener(listener);
                // Only the last row gets 8dp of bottom padding and no divider. A single-item entry
                // therefore gets both on its only row.
                if (i == length - 1)
                {
                    linearLayout.setPadding(0, 0, 0, CommonUtils.dpToPx(context, 8));
                    pickResourceItem.setBottomDivideDisplay(false);
                }

                // Only Song items change the left image type and icon here. Other items keep what
                // the layout sets.
                if (item instanceof Song)
                {
                    pickResourceItem.setLeftImgType(3);
                    leftIcon.setImageResource(R.drawable.icon_item_music);
                }
                pickResourceItem.getTitleTV().setText(item.getName());
            }
        }
    }

    /**
     * Base holder for the time label that both row layouts share, so getView can set it before
     * branching on the holder class.
     */
    private static class TimeHolder
    {
        TextView timeText;

        TimeHolder(View view)
        {
            timeText = (TextView) view.findViewById(R.id.timeline_time_tv);
        }
    }

    public static final class ContentHolder extends TimeHolder
    {
        LinearLayout titleGroup;
        TextView title;
        LinearLayout content;

        ContentHolder(View view)
        {
            super(view);
            title = (TextView) view.findViewById(R.id.timeline_title_tv);
            titleGroup = (LinearLayout) view.findViewById(R.id.timeline_title_group);
            content = (LinearLayout) view.findViewById(R.id.timeline_content);

        }

    }

    public static final class AdHolder extends TimeHolder
    {
        ADViewPager pager;

        AdHolder(View view)
        {
            super(view);
            pager = (ADViewPager) view.findViewById(R.id.ad_content);
        }
    }

    //释放所有grid adapter持有的context、fragment和图片加载器
    public void releaseGridAdapters()
    {
        // Each stored GridView is cast to GridAdapter. The adapter's context and fragment are
        // cleared and its fetcher is released, but the GridView stays in gridViews until the map
        // is cleared, as setItems does right after.
        if (gridViews.size() > 0)
        {
            GridView temp = null;
            GridAdapter tempAdapter = null;
            for (int i = 0, length = gridViews.size(); i < length; i++)
            {
                temp = gridViews.valueAt(i);
                tempAdapter = (GridAdapter) temp.getAdapter();
                tempAdapter.context = null;
                if (tempAdapter.fragment != null)
                {
                    tempAdapter.fragment = null;
                }
                if (tempAdapter.imageLoader != null)
                {
                    tempAdapter.imageLoader.release();
                }
            }
        }
    }
}
