/*
 * Shows transfer history records grouped by their short date string in an expandable list, opens
 * an entry when it is tapped, and lets the user multi-select entries and delete them. onCreate
 * loads the records, builds the groups and hands them to HistoryAdapter. The adapter owns the
 * group list, the group-to-children map and the per-group checked counts. The activity holds
 * selectionMode, selectedItems, the "select all" header row and the clear button, and
 * setItemChecked keeps all of these in step. Deletion copies the selection, removes records and
 * files on a worker thread, then rewrites the adapter's structures on the UI thread.
 */
package com.belvoto.transfer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.transfer.model.BaseItem;
import com.belvoto.transfer.model.ItemGroup;
import com.belvoto.transfer.model.ItemHolder;
import com.belvoto.transfer.model.TransferHistory;
import com.belvoto.transfer.utils.FileUtils;
import com.belvoto.transfer.utils.StatsLogger;
import com.belvoto.transfer.utils.ThumbnailLoader;
import com.belvoto.transfer.widget.CommonImageButton;
import com.belvoto.transfer.widget.EmptyExpandableListView;
import com.belvoto.transfer.widget.GradientLineDrawable;
import com.belvoto.transfer.widget.MessageDialog;
import com.belvoto.transfer.widget.PaddingCheckBox;

import common.util.Throttle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class TransferHistoryActivity extends BaseActivity implements ExpandableListView.OnChildClickListener {
    HistoryAdapter adapter;
    CommonImageButton clearButton;
    private ArrayList<TransferHistory> historyList;
    private ThumbnailLoader imageLoader;
    /**
     * Holder for the header row that acts as a "select all" toggle; its checkbox is also set from
     * setItemChecked and reset after deletion.
     */
    ItemHolder headerHolder;
    /**
     * True while at least one entry is checked; while it is set, taps on children toggle checks
     * instead of opening the entry.
     */
    boolean selectionMode = false;
    /**
     * Entries currently checked, in the order they were checked; setItemChecked adds and removes
     * them, and the delete dialog uses the size for its message.
     */
    ArrayList<BaseItem> selectedItems = new ArrayList<BaseItem>();

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_transfer_history);
        this.findViewById(R.id.vRootLayout).setBackgroundDrawable(GradientLineDrawable.getInstance());
        findViewById(R.id.ivBack).setOnClickListener(this);
        clearButton = (CommonImageButton) findViewById(R.id.ivClear);
        clearButton.setOnClickListener(this);

        EmptyExpandableListView lv = (EmptyExpandableListView) findViewById(R.id.lv);
        // The header reuses the group row layout and ItemHolder, so it looks like a group row.
        View header = getLayoutInflater().inflate(R.layout.item_pick_common_group, null);
        headerHolder = new ItemHolder(header);
        headerHolder.titleView.setText(R.string.select_all);
        // The checkbox is not clickable, so the row's own click listener is the only way to toggle
        // the header.
        headerHolder.checkBox.setClickable(false);
        header.setOnClickListener(new View.OnClickListener() {

            public final void onClick(View v) {
                // Inverts the header state, then pushes it to every group flag and to every child
                // through setItemChecked, so selectedItems, counts and selectionMode follow; g
                // works as the group position because the groups list is in adapter order.
                boolean check = headerHolder.checkBox.isChecked() ? false : true;
                headerHolder.checkBox.setChecked(check);
                HistoryAdapter ad = adapter;
                int gc = ad.groups.size();
                for (int g = 0; g < gc; g++) {
                    ItemGroup group = ad.groups.get(g);
                    group.checked = check;
                    for (TransferHistory item : ad.groupChildren.get(group)) {
                        ad.setItemChecked(item, check, g);
                    }
                }
                ad.notifyDataSetChanged();
            }
        });
        lv.listView.addHeaderView(header);
        adapter = new HistoryAdapter(getLayoutInflater());
        lv.setAdapter(adapter);
        lv.setOnChildClickListener(this);
        lv.setNoContentTextRes(R.string.no_history);
        historyList = TransferHistory.queryAllAndCleanup(appContext);
        // 分组生成
        ArrayList<String> groupList = new ArrayList<String>();
        HashMap<String, ArrayList<TransferHistory>> child = new HashMap<String, ArrayList<TransferHistory>>();
        if (historyList != null && historyList.size() > 0) {
            // groupList keeps each short date string once, in first-seen order, and child maps
            // each string to its entries; contains is a linear scan over the distinct dates.
            for (TransferHistory h : historyList) {
                String shortDate = h.shortDateStr;
                if (!groupList.contains(shortDate)) {
                    groupList.add(shortDate);
                    ArrayList<TransferHistory> subList = new ArrayList<TransferHistory>();
                    subList.add(h);
                    child.put(shortDate, subList);
                } else {
                    child.get(shortDate).add(h);
                }
            }

            ArrayList<ItemGroup> groups = new ArrayList<ItemGroup>();
            HashMap<ItemGroup, ArrayList<TransferHistory>> groupChildren = new HashMap<ItemGroup, ArrayList<TransferHistory>>();
            // Each date string becomes one ItemGroup whose children are its entries.
            for (String g : groupList) {
                ItemGroup group = new ItemGroup(g);
                groups.add(group);
                ArrayList<TransferHistory> items = child.get(g);
                // Orders children by descending date, so the entry with the largest date value
                // comes first; equal dates compare as 0.
                Collections.sort(items, new Comparator<TransferHistory>() {

                    @Override
                    public int compare(TransferHistory lhs, TransferHistory rhs) {
                        return lhs.date > rhs.date ? -1 : (lhs.date == rhs.date ? 0 : 1);
                    }
                });

                // Back-reference that the delete path uses to find an entry's group.
                for (TransferHistory it : items) {
                    it.group = group;
                }

                // group.items and the groupChildren value are the same list object, so removing an
                // entry from group.items during deletion also changes getChildrenCount and
                // getChild.
                group.items = items;

                groupChildren.put(group, items);
            }

            lv.setEmptyType(1);
            // Groups are ordered by reversed string comparison of their names, e.g. "b" before
            // "a".
            Collections.sort(groups, new Comparator<ItemGroup>() {
                @Override
                public int compare(ItemGroup lhs, ItemGroup rhs) {
                    return rhs.name.compareTo(lhs.name);
                }
            });
            // Replaces the adapter's empty initial list; childSelectedCounts starts empty, and
            // SparseIntArray.get returns 0 for positions never stored.
            adapter.groups = groups;
            adapter.groupChildren = groupChildren;
            adapter.notifyDataSetChanged();

            lv.expandAllGroups();
        } else {
            // With no records the adapter keeps its empty groups list and the clear button stays
            // disabled; groupChildren stays null, and the adapter reads it only through a group
            // position.
            lv.setEmptyType(1);
            clearButton.setEnabled(false);
        }
        imageLoader = ThumbnailLoader.getInstance();
    }

    @Override
    public void onClick(View v) {
        // Throttle.allow gates rapid repeated clicks; a click it rejects does nothing.
        if (!Throttle.allow()) {
            return;
        }
        switch (v.getId()) {
            case R.id.ivBack:
                finish();
                break;
            case R.id.ivClear:
                // The count is taken when the dialog opens; exactly 1 picks the single-file
                // string, and any other count is formatted into the plural string.
                final int length = selectedItems.size();
                String msg = length == 1 ? getString(R.string.dialog_filemanager_delete_content_1_file) : getString(
                        R.string.dialog_filemanager_delete_content_x_files, length);
                new MessageDialog(this)
                        .setTitleText(R.string.dialog_filemanager_delete_title)
                        .setMessage(msg)
                        .setLeftButton(R.string.cancel, null)
                        .setRightButton(R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The copy is taken when OK is pressed, so the worker iterates a
                                // fixed list even if selectedItems changes on the UI thread in the
                                // meantime.
                                final ArrayList<BaseItem> toDelete = new ArrayList<BaseItem>(selectedItems);
                                new Thread() {
                                    @Override
                                    public void run() {
                                        // Each entry's stored record is deleted first, then its
                                        // file.
                                        for (BaseItem item : toDelete) {
                                            TransferHistory history = (TransferHistory) item;
                                            history.deleteRecord(appContext);
                                            history.getFile().delete();
                                        }
                                        new StatsLogger.EventBuilder("event_deleteHistory").put("clearAll", false).put("count", toDelete.size())
                                                .flush();
                                        // The adapter and the views are changed only on the UI
                                        // thread, after all records and files are gone.
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                for (BaseItem item : toDelete) {
                                                    TransferHistory history = (TransferHistory) item;
                                                    ItemGroup group = history.group;
                                                    HistoryAdapter ad = adapter;
                                                    // The group's position is the childSelectedCounts
                                                    // key; the count is decremented only while positive,
                                                    // so it never goes below 0.
                                                    int idx = ad.groups.indexOf(group);
                                                    int selectedCount = ad.childSelectedCounts.get(idx);
                                                    if (selectedCount > 0) {
                                                        ad.childSelectedCounts.put(idx, selectedCount - 1);
                                                    }
                                                    // Removing from group.items also shrinks the
                                                    // groupChildren list, since both are the same
                                                    // object.
                                                    group.items.remove(history);
                                                    // When a group empties, the counts for later
                                                    // positions shift down by one before the group is
                                                    // removed, so keys stay aligned with positions; e.g.
                                                    // counts {0:1, 1:0, 2:3} with group 0 removed become
                                                    // {0:0, 1:3}, and key 2 is deleted.
                                                    if (group.items.size() == 0) {
                                                        HistoryAdapter ad1 = adapter;
                                                        int gidx = ad1.groups.indexOf(group);
                                                        int last = ad1.groups.size() - 1;
                                                        for (int i = gidx; i < last; i++) {
                                                            ad1.childSelectedCounts.put(i, ad1.childSelectedCounts.get(i + 1));
                                                        }
                                                        ad1.childSelectedCounts.delete(last);
                                                        ad1.groups.remove(group);
                                                        ad1.groupChildren.remove(group);
                                                        ad1.notifyDataSetChanged();
                                                    }
                                                }
                                                // Selection is reset after every deletion.
                                                selectedItems.clear();
                                                selectionMode = false;
                                                // A checked header means every group was selected,
                                                // so every entry was deleted; the header row and the
                                                // clear button are then hidden.
                                                if (headerHolder.checkBox.isChecked()) {
                                                    clearButton.setVisibility(View.GONE);
                                                    headerHolder.itemView.setVisibility(View.GONE);
                                                    headerHolder.checkBox.setChecked(false);
                                                }
                                                clearButton.setEnabled(false);
                                                clearButton.setEnabled(selectionMode);
                                                adapter.notifyDataSetChanged();
                                            }
                                        });
                                    }
                                }.start();
                            }
                        })
                        .show();
                break;
        }
    }

    /**
     * In selection mode a tap toggles the entry's check; otherwise it opens the entry according to
     * mediaType and logs the click. Returns false in every case.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        if (Throttle.allow()) {
            TransferHistory item = (TransferHistory) adapter.getChild(groupPosition, childPosition);
            if (item != null) {
                if (selectionMode) {
                    adapter.setItemChecked(item, !item.checked, groupPosition);
                    adapter.notifyDataSetChanged();
                } else {
                    int type = item.mediaType;
                    // Type 17 goes to the file explorer at dataPath. Type 15 goes to
                    // ContactImportActivity with dataPath as "vcard" and "import" true only when
                    // msgType is 4. Every other type is opened by path.
                    if (type == 17) {
                        FileUtils.openFileExplorer(appContext, item.dataPath);
                    } else if (type == 15) {
                        Intent intent = new Intent(this, ContactImportActivity.class);
                        intent.putExtra("import", item.msgType == 4);
                        intent.putExtra("vcard", item.dataPath);
                        startActivity(intent);
                    } else {
                        FileUtils.openFileByPath(appContext, item.dataPath);
                    }
                    new StatsLogger.EventBuilder("event_clickHistoryItem").put(
                            "content",
                            "msgType=" + item.msgType + ", type=" + item.mediaType + ", dateStr=" + item.dateStr + ", sizeStr="
                                    + item.sizeStr).flush();
                }
            }
        }
        return false;
    }

    /**
     * Caches one child row's views; it is stored as the row's tag so that recycled rows skip the
     * lookups.
     */
    private final class ItemViewHolder {
        public ImageView cover;
        public TextView nameView;
        public TextView sizeView;
        public TextView infoView;
        public PaddingCheckBox checkBox;

        public ItemViewHolder(View view) {
            this.cover = (ImageView) view.findViewById(R.id.itemCover);
            this.nameView = (TextView) view.findViewById(R.id.itemTVName);
            this.sizeView = (TextView) view.findViewById(R.id.itemTVSize);
            this.infoView = (TextView) view.findViewById(R.id.itemTVInfo);
            this.checkBox = (PaddingCheckBox) view.findViewById(R.id.cbItem);
        }
    }

    final class HistoryAdapter extends BaseExpandableListAdapter {
        /**
         * Maps each group to its entries; each value is the same list as that group's items field.
         */
        HashMap<ItemGroup, ArrayList<TransferHistory>> groupChildren;
        ArrayList<ItemGroup> groups = new ArrayList<ItemGroup>();
        private LayoutInflater inflater;
        // number of checked children per group position
        SparseIntArray childSelectedCounts;

        public HistoryAdapter(LayoutInflater inflater) {
            this.childSelectedCounts = new SparseIntArray();
            this.inflater = inflater;
        }

        /**
         * Turns selection mode on at the first check. It does nothing more if the item already has
         * the requested state. Otherwise it updates selectedItems, the group count and flag, the
         * header checkbox and the clear button, and leaves selection mode once nothing is
         * selected.
         */
        final void setItemChecked(BaseItem item, boolean checked, int groupPosition) {
            boolean old = selectionMode;
            if (checked && !selectionMode) {
                selectionMode = true;
            }
            if (item.checked != checked) {
                item.checked = checked;
                if (checked && !selectedItems.contains(item)) {
                    selectedItems.add(item);
                } else if (!checked && selectedItems.contains(item)) {
                    selectedItems.remove(item);
                }
                if (selectedItems.size() == 0) { // for no selected item, exit
                    // selection mode
                    selectionMode = false;
                }

                int selectChildrenCount = childSelectedCounts.get(groupPosition);
                // Unchecking is clamped at 0, so a missing or zero count stays 0.
                int newCount = checked ? selectChildrenCount + 1 : Math.max(selectChildrenCount - 1, 0);
                childSelectedCounts.put(groupPosition, newCount);
                int totalChildrenCount = getChildrenCount(groupPosition);
                // Example with a group of 3: checking the third gives old 2 and new 3, so the
                // group flag turns on; unchecking one from a full group has old 3 equal to the
                // total, so the flag turns off.
                if (selectChildrenCount == totalChildrenCount) {
                    groups.get(groupPosition).checked = false;
                    notifyDataSetChanged();
                } else if (newCount == totalChildrenCount) {
                    groups.get(groupPosition).checked = true;
                    notifyDataSetChanged();
                }

                int total = 0;
                for (ItemGroup g : groups) {
                    if (g.checked) {
                        total++;
                    }
                }
                // The header is checked only when every group flag is set; with zero groups, total
                // 0 equals a count of 0.
                headerHolder.checkBox.setChecked(total == getGroupCount());
                // The clear button's enabled state changes only when selection mode flips.
                if (old != selectionMode) {
                    clearButton.setEnabled(selectionMode);
                }
            }
        }

        @Override
        public final int getGroupCount() {
            return groups.size();
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            // Requires groupChildren to be set and groupPosition to be within groups.
            return groupChildren.get(groups.get(groupPosition)).size();
        }

        @Override
        public final Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public final Object getChild(int groupPosition, int childPosition) {
            return groupChildren.get(groups.get(groupPosition)).get(childPosition);
        }

        @Override
        public final long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public final long getChildId(int groupPosition, int childPosition) {
            // Combines the positions as group*100+child, e.g. group 2, child 5 gives 205;
            // hasStableIds is false, so ids are not relied on across data changes.
            return groupPosition * 100 + childPosition;
        }

        @Override
        public final boolean hasStableIds() {
            return false;
        }

        @Override
        public final View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_pick_common_group, parent, false);
                convertView.setTag(new ItemHolder(convertView));
            }
            final ItemHolder holder = (ItemHolder) convertView.getTag();
            final ItemGroup itemGroup = groups.get(groupPosition);
            holder.titleView.setText(itemGroup.name);
            holder.checkBox.setChecked(itemGroup.checked);
            holder.shadowView.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
            // The listener is replaced on every bind because rows are recycled and must capture
            // the current itemGroup and groupPosition.
            holder.checkBox.setOnCheckChangedListener(new PaddingCheckBox.OnCheckChangedListener() {

                @Override
                public final void onCheckChanged(boolean isChecked) {
                    itemGroup.checked = isChecked;
                    for (BaseItem item : itemGroup.items) {
                        if (item.checked != isChecked) {
                            setItemChecked(item, isChecked, groupPosition);
                        }
                    }
                    // After the loop the count is set directly to the full child count or 0,
                    // whatever setItemChecked computed for each child.
                    childSelectedCounts.put(groupPosition, isChecked ? getChildrenCount(groupPosition) : 0);
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }

        @Override
        public final View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView,
                ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_history, parent, false);
                convertView.setTag(new ItemViewHolder(convertView));
            }
            final ItemViewHolder holder = (ItemViewHolder) convertView.getTag();
            final TransferHistory item = groupChildren.get(groups.get(groupPosition)).get(childPosition);
            holder.nameView.setText(item.title);
            holder.sizeView.setText(item.sizeStr);
            if (item.send) {
                holder.infoView.setText(getString(R.string.history_item_info_to, item.dateStr, item.otherName));
            } else {
                holder.infoView.setText(getString(R.string.history_item_info_from, item.dateStr, item.otherName));
            }
            holder.checkBox.setChecked(item.checked);
            // Rebound on each bind for the same reason as the group listener, capturing this row's
            // item and group position.
            holder.checkBox.setOnCheckChangedListener(new PaddingCheckBox.OnCheckChangedListener() {

                @Override
                public final void onCheckChanged(final boolean isChecked) {
                    setItemChecked(item, isChecked, groupPosition);
                }
            });
            // Sets a placeholder cover by mediaType; for 12, the image at dataPath is then loaded
            // asynchronously into the same view.
            switch (item.mediaType) {
                case 11:
                    holder.cover.setImageResource(R.drawable.icon_movie_list_item_default);
                    break;
                case 12:
                    holder.cover.setImageResource(R.drawable.icon_picture_empty);
                    imageLoader.display(item.dataPath, holder.cover, new ThumbnailLoader.ImageCallback() {
                        public final void onImageLoaded(final Bitmap bitmap, ImageView imageView) {
                            // A null bitmap leaves the placeholder in place.
                            if (bitmap != null) {
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    });
                    break;
                case 13:
                    holder.cover.setImageResource(R.drawable.icon_item_music);
                    break;
                case 14:
                    holder.cover.setImageResource(R.drawable.icon_app_empty);
                    break;
                case 15:
                    holder.cover.setImageResource(R.drawable.icon_item_contact);
                    break;
                case 16:
                    holder.cover.setImageResource(R.drawable.icon_item_file);
                    break;
                case 17:
                    holder.cover.setImageResource(R.drawable.icon_item_folder);
                    break;
                case 18:
                    holder.cover.setImageResource(R.drawable.icon_item_doc);
                    break;
            }
            // A non-empty thumbFilePath is also loaded into the cover, after the mediaType
            // placeholder has been set.
            if (!TextUtils.isEmpty(item.thumbFilePath)) {
                imageLoader.display(item.thumbFilePath, holder.cover, new ThumbnailLoader.ImageCallback() {
                    public final void onImageLoaded(Bitmap bitmap, ImageView imageView) {
                        if (bitmap != null) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
            return convertView;
        }

        @Override
        public final boolean isChildSelectable(int groupPosition, int childPosition) {
            // Every child is selectable, which onChildClick needs in order to be called.
            return true;
        }
    }
}
