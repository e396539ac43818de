/*
 * Lists FileItem results as rows, each showing the item's name with a folder or file icon;
 * setItems replaces the contents and refreshes the list.
 */
package com.belvoto.filemanager.pager;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.transfer.utils.filemanager.FileItem;

import java.util.ArrayList;

/**
 * 文件操作的结果列表
 */
public final class FileResultAdapter extends BaseAdapter {
    /**
     * Starts empty when the one-argument constructor is used. The two-argument constructor stores
     * the caller's list itself, so setItems then changes that list too.
     */
    private ArrayList<FileItem> items = new ArrayList<FileItem>();
    private LayoutInflater inflater;

    public FileResultAdapter(LayoutInflater layoutInflater)
    {
        inflater = layoutInflater;
    }

    public FileResultAdapter(LayoutInflater layoutInflater,ArrayList<FileItem> _items)
    {
        items = _items;
        inflater = layoutInflater;
    }
    
    public void setItems(ArrayList<FileItem> _items)
    {
    	// clear runs before addAll, so passing the adapter's own list to setItems leaves it empty.
    	items.clear();
    	items.addAll(_items);
    	notifyDataSetChanged();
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
        // The position doubles as the id, so ids follow list order rather than the items
        // themselves.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        ViewHolder vh;
        // Rows are inflated once and reused, with the ViewHolder kept in the view tag to avoid
        // repeated findViewById calls.
        if (view == null)
        {
            view = inflater.inflate(R.layout.filemanager_file_operation_result_list_item, viewGroup, false);
            vh = new ViewHolder(view);
            view.setTag(vh);

        } else
        {
            vh = (ViewHolder) view.getTag();
        }

        FileItem item = items.get(i);
        vh.title.setText(item.getName());
        // Only isDirectory picks the icon; the file type plays no part.
        vh.icon.setImageResource(item.isDirectory() ? R.drawable.icon_item_folder : R.drawable.icon_item_file);

        return view;
    }

    private final class ViewHolder
    {
        public ImageView icon;
        public TextView title;

        public ViewHolder(View v)
        {
            icon = (ImageView) v.findViewById(R.id.ivItemIcon);
            title = (TextView) v.findViewById(R.id.tvItemContent);
        }
    }
}
