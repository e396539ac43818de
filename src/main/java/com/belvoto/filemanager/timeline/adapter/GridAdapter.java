/*
 * Fills a three-column grid of at most nine picture or video thumbnails for one timeline card, and
 * turns the ninth cell into a button that opens the card's whole folder. Each thumbnail loads
 * through an ImageFetcher built over the shared ImageCache, at the computed cell width. Pictures
 * get a color placeholder and videos get a default bitmap. Checkbox toggles flip the item's
 * checked flag and report it to the fragment through openItem. A thumbnail tap opens the image
 * reader for a picture and the file itself for a video.
 */
package com.belvoto.filemanager.timeline.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.belvoto.R;
import com.belvoto.filemanager.FileExplorerActivity;
import com.belvoto.filemanager.fragment.FileManagerHomeFragment;
import com.belvoto.imageloader.core.ImageCache;
import com.belvoto.imageloader.core.ImageFetcher;
import com.belvoto.imageloader.core.ImageLoadOption;
import com.belvoto.transfer.model.BaseItem;
import com.belvoto.transfer.model.Picture;
import com.belvoto.transfer.model.Video;
import com.belvoto.transfer.utils.CommonUtils;
import com.belvoto.transfer.utils.FileUtils;
import com.belvoto.transfer.widget.PaddingCheckBox;

import java.util.List;

/**
 * 类描述：时间轴grid布局适配器
 */
public final class GridAdapter extends BaseAdapter
{

    /**
     * These three fields are package-private because TimelineAdapter.releaseGridAdapters clears
     * context and fragment and releases imageLoader directly.
     */
    FileManagerHomeFragment fragment;
    Context context;
    ImageFetcher imageLoader;
    private List<BaseItem> items;
    private LayoutInflater inflater;
    /**
     * Used for videos: a default bitmap decoded from a drawable, shown while the cover loads or if
     * it is missing.
     */
    private ImageLoadOption defaultOptions = new ImageLoadOption();
    /**
     * Used for pictures: only a solid placeholder color, no bitmap.
     */
    private ImageLoadOption loadingOptions = new ImageLoadOption();
    private String title;
    private String targetPath;

    public GridAdapter(Context context, LayoutInflater inflater, List<BaseItem> items,
            FileManagerHomeFragment fragment, String title, String targetPath, ImageCache imageLoader)
    {
        this.context = context;
        this.inflater = inflater;
        this.items = items;
        this.fragment = fragment;
        Resources res = context.getResources();

        // The cell width subtracts 38dp of grid margins and spacing, splits the rest into three
        // columns and subtracts 2px more. For example, on a 1080px-wide screen where dpToPx(38)
        // gives 114, the width is (1080 - 114) / 3 - 2 = 320, and both images are requested at
        // 320x320.
        int gridSpace = CommonUtils.dpToPx(context, 38);
        int itemWidth = (res.getDisplayMetrics().widthPixels - gridSpace) / 3 - 2;
        this.imageLoader = ImageFetcher.createFetcher(context, imageLoader);
        defaultOptions.scaleIncreaseFactor = 1;
        defaultOptions.defaultBitmap = BitmapFactory.decodeResource(res,
                R.drawable.icon_movie_list_item_default);
        defaultOptions.requestImgHeight = itemWidth;
        defaultOptions.requestImgWidth = itemWidth;

        loadingOptions.scaleIncreaseFactor = 1;
        loadingOptions.defaultColor = res.getColor(R.color.loading_pic);
        loadingOptions.requestImgHeight = itemWidth;
        loadingOptions.requestImgWidth = itemWidth;

        this.title = title;
        this.targetPath = targetPath;
    }

    @Override
    public int getCount()
    {
        // Caps the grid at nine cells: 14 items show 9 cells and 5 items show 5. The max with 0
        // never changes the result, because a list size is never negative.
        return Math.max(0, Math.min(9, items.size()));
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
    public View getView(int i, View convertView, ViewGroup viewGroup)
    {
        // The item is read for every cell, including the "more" cell, so that cell still shows a
        // thumbnail under its button.
        final BaseItem item = items.get(i);
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.timeline_content_grid_item, viewGroup, false);
            convertView.setTag(new GridItemHolder(convertView));
        }
        final GridItemHolder holder = (GridItemHolder) convertView.getTag();
        // Position 8 exists only when there are at least nine items, and it is then always the
        // "more" cell, even when there are exactly nine.
        if (i == 8)
        {
            holder.checkBox.setVisibility(View.GONE);
            holder.icon.setClickable(false);
            holder.moreButton.setVisibility(View.VISIBLE);
            holder.moreButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("title", title);
                    if (fragment.isSelectionMode())
                    {
                        ((FileExplorerActivity) context).exitSelectionMode();
                    }
                    ((FileExplorerActivity) context).openFolder(targetPath, bundle);
                }
            });
        }
        else
        {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.moreButton.setVisibility(View.GONE);
            // Clears the listener a recycled "more" cell may still carry, because cells are reused
            // across positions.
            holder.moreButton.setOnClickListener(null);
            holder.checkBox.setChecked(item.checked);
            holder.icon.setSelected(item.checked);
            holder.checkBox.setOnCheckChangedListener(new PaddingCheckBox.OnCheckChangedListener()
            {
                @Override
                public void onCheckChanged(boolean checked)
                {
                    // Ignores the callback's argument and flips the item's own flag, so the model
                    // stays the source of truth. The checkbox and the icon's selected state are
                    // then set to match it.
                    boolean newChecked = !item.checked;
                    item.checked = newChecked;
                    fragment.openItem(item);
                    holder.checkBox.setChecked(newChecked);
                    holder.icon.setSelected(newChecked);
                }
            });
        }
        // Anything that is not a Picture is cast to Video. TimelineAdapter picks this grid only
        // when an entry's first item is a Picture or a Video, and any other type here would throw
        // ClassCastException.
        if (item instanceof Picture)
        {
            final Picture pic = (Picture) item;
            ImageView imageView = holder.icon;
            imageLoader.loadBitmap(pic.path, loadingOptions, imageView);
            imageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Picture taps open the image reader through the fragment, while video taps
                    // below open the file directly.
                    fragment.openImageReader(pic);
                }
            });
        }
        else
        {
            Video video = (Video) item;
            ImageView imageView = holder.icon;
            imageLoader.loadBitmap(video.coverPath, defaultOptions, imageView);
            imageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    FileUtils.openFile(context, item.getFile());
                }
            });
        }
        return convertView;
    }

    /**
     * Caches the three views of one grid cell. It is stored as the cell's tag so recycled cells
     * skip findViewById.
     */
    private final class GridItemHolder
    {
        ImageView icon;
        PaddingCheckBox checkBox;
        View moreButton;

        public GridItemHolder(View view)
        {
            icon = (ImageView) view.findViewById(R.id.ivItemIcon1);
            checkBox = (PaddingCheckBox) view.findViewById(R.id.cbItem1);
            moreButton = view.findViewById(R.id.more);
        }
    }
}
