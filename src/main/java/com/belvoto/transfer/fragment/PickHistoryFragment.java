/*
 * Lists transfer history entries in groups by date so they can be picked for transfer.
 * loadOrRestore reads every entry and buckets the entries by their short date string. It then
 * sorts each bucket and the buckets themselves newest first, links each entry to its group, and
 * hands the groups and children to HistoryAdapter. The adapter draws group headers with a count
 * and a group checkbox. Child rows show title, size, direction, peer name and an icon or
 * thumbnail. Toggling a child or a whole group goes through the adapter back to the base class's
 * notifyItemChecked and setAllChecked.
 */
package com.belvoto.transfer.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.transfer.adapter.ExpandableGroupAdapter;
import com.belvoto.transfer.model.BaseItem;
import com.belvoto.transfer.model.ItemGroup;
import com.belvoto.transfer.model.ItemHolder;
import com.belvoto.transfer.model.MediaItemHolder;
import com.belvoto.transfer.model.TransferHistory;
import com.belvoto.transfer.utils.ThumbnailLoader;
import com.belvoto.transfer.widget.EmptyExpandableListView;
import com.belvoto.transfer.widget.PaddingCheckBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public final class PickHistoryFragment extends BasePickFragment
        implements ExpandableListView.OnChildClickListener {
    private HistoryAdapter adapter;
    private ThumbnailLoader thumbnailLoader;
    /**
     * Set in createContentView and used by loadOrRestore, so the view must exist before loading.
     */
    private EmptyExpandableListView listView;

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_pick_history, container, false);
        this.listView = (EmptyExpandableListView) view.findViewById(R.id.lv);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnChildClickListener(this);
        return view;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.adapter = new HistoryAdapter((LayoutInflater) this.context.getSystemService("layout_inflater"));
        // Shared loader used for picture covers and stored thumbnails.
        this.thumbnailLoader = ThumbnailLoader.getInstance();
    }

    // Groups the history entries by date, newest first
    @Override
    protected final void loadOrRestore() {
        super.loadOrRestore();
        ArrayList<TransferHistory> historyList = TransferHistory.queryAllAndCleanup(this.context);
        // dateKeys keeps the order in which dates are first seen, and itemsByDate maps each date
        // string to its entries.
        ArrayList dateKeys = new ArrayList<>();
        HashMap itemsByDate = new HashMap<>();
        ArrayList groups = new ArrayList<>();
        HashMap<ItemGroup, ArrayList<TransferHistory>> childrenByGroup = new HashMap<>();
        // Example: entries at 09:00 and 18:00 that share one short date string, plus one from an
        // earlier date, give two groups. The later group comes first, with 18:00 above 09:00.
        if (historyList.size() > 0) {
            for (TransferHistory history : historyList) {
                String dateKey = history.shortDateStr;
                // A date seen for the first time starts a new bucket holding this entry. Later
                // entries with the same date are appended to that bucket.
                if (!dateKeys.contains(dateKey)) {
                    dateKeys.add(dateKey);
                    ArrayList items = new ArrayList<>();
                    items.add(history);
                    itemsByDate.put(dateKey, items);
                    continue;
                }
                ((ArrayList) itemsByDate.get(dateKey)).add(history);
            }
            for (String dateKey : (ArrayList<String>) dateKeys) {
                // One group is created per distinct date string, named by that string.
                ItemGroup itemGroup = new ItemGroup(dateKey);
                groups.add(itemGroup);
                ArrayList items = (ArrayList) itemsByDate.get(dateKey);
                Collections.sort(items, new Comparator() {
                    @Override
                    public final int compare(Object first, Object second) {
                        TransferHistory history1 = (TransferHistory) first;
                        TransferHistory history2 = (TransferHistory) second;
                        // Sorts in descending order of timestamp: for dates 200 and 100 the result
                        // is -1, so 200 comes first. Comparing directly avoids casting a long
                        // difference to int.
                        return history1.date > history2.date ? -1 : history1.date == history2.date ? 0 : 1;
                    }
                });
                Iterator iterator = items.iterator();
                // Each entry points back to its group, and the group holds the same sorted list
                // that childrenByGroup holds, so both see one order.
                while (iterator.hasNext()) {
                    ((TransferHistory) iterator.next()).group = itemGroup;
                }
                itemGroup.items = items;
                childrenByGroup.put(itemGroup, items);
            }
            Collections.sort(groups, new Comparator() {
                @Override
                public final int compare(Object first, Object second) {
                    // Day names are not zero-padded (CommonUtils.formatDate), so groups go by their newest entry's date
                    long date1 = ((TransferHistory) ((ItemGroup) first).items.get(0)).date;
                    long date2 = ((TransferHistory) ((ItemGroup) second).items.get(0)).date;
                    return date1 > date2 ? -1 : date1 == date2 ? 0 : 1;
                }
            });
            // Expansion is posted so it runs after this method returns, once setData below has
            // given the adapter its groups.
            this.listView.post(new Runnable() {
                @Override
                public final void run() {
                    PickHistoryFragment.this.listView.expandAllGroups();
                }
            });
        }
        // With no history, the list switches to its empty type.
        if (groups.size() == 0) {
            this.listView.setEmptyType(1);
        }
        // Also called when there is no history, in which case it receives empty collections.
        this.adapter.setData(groups, childrenByGroup);
    }

    @Override
    public final boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
        // The row click toggles the child, and returning true marks the click as handled.
        this.adapter.toggleChild(groupPosition, childPosition);
        return true;
    }

    private final class HistoryChildViewHolder extends MediaItemHolder {
        public TextView infoView;
        public View topDivider;
        public View bottomDivider;

        public HistoryChildViewHolder(View view) {
            this.coverView = (ImageView) view.findViewById(R.id.itemCover);
            this.nameView = (TextView) view.findViewById(R.id.itemTVName);
            this.sizeView = (TextView) view.findViewById(R.id.itemTVSize);
            this.infoView = (TextView) view.findViewById(R.id.itemTVInfo);
            this.topDivider = view.findViewById(R.id.vDivide);
            this.bottomDivider = view.findViewById(R.id.vBottomDivide);
            this.checkBox = (PaddingCheckBox) view.findViewById(R.id.cbItem);
            // The checkbox is not clickable, so taps reach the row and onChildClick toggles the
            // item.
            this.checkBox.setClickable(false);
        }
    }

    private final class HistoryAdapter extends ExpandableGroupAdapter<TransferHistory> {
        @Override
        protected final void onChildToggled(BaseItem item, boolean checked) {
            PickHistoryFragment.this.notifyItemChecked(item, checked);
        }

        public HistoryAdapter(LayoutInflater inflater) {
            super(inflater);
        }

        @Override
        protected final void onGroupToggled(ArrayList items, boolean checked) {
            // A group checkbox toggle passes the group's whole item list to setAllChecked.
            PickHistoryFragment.this.setAllChecked(items, checked);
        }

        @Override
        public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_pick_common_group, parent, false);
                convertView.setTag(new ItemHolder(convertView));
            }
            ItemGroup itemGroup = groups.get(groupPosition);
            ItemHolder holder = (ItemHolder) convertView.getTag();
            // The header shows the group name and its child count, for example "name (3)".
            holder.titleView.setText(itemGroup.name + " (" + getChildrenCount(groupPosition) + ")");
            holder.checkBox.setChecked(itemGroup.checked);
            bindGroupToggle(holder.checkBox, groupPosition, itemGroup);
            return convertView;
        }

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_pick_history, parent, false);
                convertView.setTag(new HistoryChildViewHolder(convertView));
            }
            HistoryChildViewHolder holder = (HistoryChildViewHolder) convertView.getTag();
            // Children are read through childrenByGroup, using the group at this position.
            TransferHistory history = childrenByGroup.get(groups.get(groupPosition)).get(childPosition);
            holder.nameView.setText(history.title);
            holder.sizeView.setText(history.sizeStr);
            // send selects the "to" wording, otherwise the "from" wording is used; both show the
            // date and the other side's name.
            if (history.send) {
                holder.infoView.setText(PickHistoryFragment.this.getString(R.string.history_item_info_to, history.dateStr, history.otherName));
            } else {
                holder.infoView.setText(PickHistoryFragment.this.getString(R.string.history_item_info_from, history.dateStr, history.otherName));
            }
            holder.checkBox.setChecked(history.checked);
            // mediaType selects a placeholder icon. Unknown values leave a recycled row's previous
            // cover in place.
            switch (history.mediaType) {
                case 11:
                    holder.coverView.setImageResource(R.drawable.icon_movie_list_item_default);
                    break;
                case 12:
                    holder.coverView.setImageResource(R.drawable.icon_picture_empty);
                    // Type 12 also loads a thumbnail from dataPath. The callback keeps the
                    // placeholder when no bitmap comes back.
                    PickHistoryFragment.this.thumbnailLoader.display(history.dataPath, holder.coverView, new ThumbnailLoader.ImageCallback() {
                        @Override
                        public final void onImageLoaded(Bitmap bitmap, ImageView view) {
                            if (bitmap != null) {
                                view.setImageBitmap(bitmap);
                            }
                        }
                    });
                    break;
                case 13:
                    holder.coverView.setImageResource(R.drawable.icon_item_music);
                    break;
                case 14:
                    holder.coverView.setImageResource(R.drawable.icon_app_empty);
                    break;
                case 15:
                    holder.coverView.setImageResource(R.drawable.icon_item_contact);
                    break;
                case 16:
                    holder.coverView.setImageResource(R.drawable.icon_item_file);
                    break;
                case 17:
                    holder.coverView.setImageResource(R.drawable.icon_item_folder);
                    break;
                case 18:
                    holder.coverView.setImageResource(R.drawable.icon_item_doc);
                    break;
                default:
                    break;
            }
            if (!TextUtils.isEmpty(history.thumbFilePath)) {
                // When a stored thumbnail file is present, it is loaded for any type and replaces
                // the cover once a bitmap arrives.
                PickHistoryFragment.this.thumbnailLoader.display(history.thumbFilePath, holder.coverView, new ThumbnailLoader.ImageCallback() {
                    @Override
                    public final void onImageLoaded(Bitmap bitmap, ImageView view) {
                        if (bitmap != null) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
            // The last child of a group shows the bottom divider instead of the inner one
            boolean isLast = childPosition == getChildrenCount(groupPosition) - 1;
            holder.topDivider.setVisibility(isLast ? View.GONE : View.VISIBLE);
            holder.bottomDivider.setVisibility(isLast ? View.VISIBLE : View.GONE);
            return convertView;
        }

        @Override
        public final boolean isChildSelectable(int groupPosition, int childPosition) {
            // Returning true keeps child rows enabled so their clicks reach onChildClick.
            return true;
        }
    }
}
