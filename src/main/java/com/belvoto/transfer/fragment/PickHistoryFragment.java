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
    private EmptyExpandableListView listView;

    @Override
    protected final View createContentView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup) {
        View localView = paramLayoutInflater.inflate(R.layout.fragment_pick_history, paramViewGroup, false);
        this.listView = (EmptyExpandableListView) localView.findViewById(R.id.lv);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnChildClickListener(this);
        return localView;
    }

    @Override
    public final void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        this.adapter = new HistoryAdapter((LayoutInflater) this.context.getSystemService("layout_inflater"));
        this.thumbnailLoader = ThumbnailLoader.getInstance();
    }

    // Groups the history entries by date, newest first
    @Override
    protected final void loadOrRestore() {
        super.loadOrRestore();
        ArrayList<TransferHistory> historyList = TransferHistory.queryAllAndCleanup(this.context);
        ArrayList dateKeys = new ArrayList<>();
        HashMap itemsByDate = new HashMap<>();
        ArrayList groups = new ArrayList<>();
        HashMap<ItemGroup, ArrayList<TransferHistory>> childrenByGroup = new HashMap<>();
        if (historyList.size() > 0) {
            for (TransferHistory history : historyList) {
                String dateKey = history.shortDateStr;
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
                ItemGroup itemGroup = new ItemGroup(dateKey);
                groups.add(itemGroup);
                ArrayList items = (ArrayList) itemsByDate.get(dateKey);
                Collections.sort(items, new Comparator() {
                    @Override
                    public final int compare(Object paramAnonymousObject1, Object paramAnonymousObject2) {
                        TransferHistory history1 = (TransferHistory) paramAnonymousObject1;
                        TransferHistory history2 = (TransferHistory) paramAnonymousObject2;
                        return history1.date > history2.date ? -1 : history1.date == history2.date ? 0 : 1;
                    }
                });
                Iterator iterator = items.iterator();
                while (iterator.hasNext()) {
                    ((TransferHistory) iterator.next()).group = itemGroup;
                }
                itemGroup.items = items;
                childrenByGroup.put(itemGroup, items);
            }
            Collections.sort(groups, new Comparator() {
                @Override
                public final int compare(Object paramAnonymousObject1, Object paramAnonymousObject2) {
                    // Day names are not zero-padded (CommonUtils.formatDate), so groups go by their newest entry's date
                    long date1 = ((TransferHistory) ((ItemGroup) paramAnonymousObject1).items.get(0)).date;
                    long date2 = ((TransferHistory) ((ItemGroup) paramAnonymousObject2).items.get(0)).date;
                    return date1 > date2 ? -1 : date1 == date2 ? 0 : 1;
                }
            });
            this.listView.post(new Runnable() {
                @Override
                public final void run() {
                    PickHistoryFragment.this.listView.expandAllGroups();
                }
            });
        }
        if (groups.size() == 0) {
            this.listView.setEmptyType(1);
        }
        this.adapter.setData(groups, childrenByGroup);
    }

    @Override
    public final boolean onChildClick(ExpandableListView paramExpandableListView, View paramView, int paramInt1, int paramInt2, long paramLong) {
        this.adapter.toggleChild(paramInt1, paramInt2);
        return true;
    }

    private final class HistoryChildViewHolder extends MediaItemHolder {
        public TextView infoView;
        public View topDivider;
        public View bottomDivider;

        public HistoryChildViewHolder(View paramView) {
            this.coverView = (ImageView) paramView.findViewById(R.id.itemCover);
            this.nameView = (TextView) paramView.findViewById(R.id.itemTVName);
            this.sizeView = (TextView) paramView.findViewById(R.id.itemTVSize);
            this.infoView = (TextView) paramView.findViewById(R.id.itemTVInfo);
            this.topDivider = paramView.findViewById(R.id.vDivide);
            this.bottomDivider = paramView.findViewById(R.id.vBottomDivide);
            this.checkBox = (PaddingCheckBox) paramView.findViewById(R.id.cbItem);
            this.checkBox.setClickable(false);
        }
    }

    private final class HistoryAdapter extends ExpandableGroupAdapter<TransferHistory> {
        @Override
        protected final void onChildToggled(BaseItem paramBaseItem, boolean paramBoolean) {
            TransferHistory localTransferHistory = (TransferHistory) paramBaseItem;
            PickHistoryFragment.this.notifyItemChecked(localTransferHistory, paramBoolean);
        }

        public HistoryAdapter(LayoutInflater paramLayoutInflater) {
            super(paramLayoutInflater);
        }

        @Override
        protected final void onGroupToggled(ArrayList paramArrayList, boolean paramBoolean) {
            PickHistoryFragment.this.setAllChecked(paramArrayList, paramBoolean);
        }

        @Override
        public final View getGroupView(int paramInt, boolean paramBoolean, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_pick_common_group, parent, false);
                convertView.setTag(new ItemHolder(convertView));
            }
            ItemGroup itemGroup = groups.get(paramInt);
            ItemHolder holder = (ItemHolder) convertView.getTag();
            holder.titleView.setText(itemGroup.name + " (" + getChildrenCount(paramInt) + ")");
            holder.checkBox.setChecked(itemGroup.checked);
            bindGroupToggle(holder.checkBox, paramInt, itemGroup);
            return convertView;
        }

        @Override
        public final View getChildView(int paramInt1, int paramInt2, boolean paramBoolean, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_pick_history, parent, false);
                convertView.setTag(new HistoryChildViewHolder(convertView));
            }
            HistoryChildViewHolder holder = (HistoryChildViewHolder) convertView.getTag();
            TransferHistory history = childrenByGroup.get(groups.get(paramInt1)).get(paramInt2);
            holder.nameView.setText(history.title);
            holder.sizeView.setText(history.sizeStr);
            if (history.send) {
                holder.infoView.setText(PickHistoryFragment.this.getString(R.string.history_item_info_to, history.dateStr, history.otherName));
            } else {
                holder.infoView.setText(PickHistoryFragment.this.getString(R.string.history_item_info_from, history.dateStr, history.otherName));
            }
            holder.checkBox.setChecked(history.checked);
            switch (history.mediaType) {
                case 11:
                    holder.coverView.setImageResource(R.drawable.icon_movie_list_item_default);
                    break;
                case 12:
                    holder.coverView.setImageResource(R.drawable.icon_picture_empty);
                    PickHistoryFragment.this.thumbnailLoader.display(history.dataPath, holder.coverView, new ThumbnailLoader.ImageCallback() {
                        @Override
                        public final void onImageLoaded(Bitmap paramAnonymousBitmap, ImageView paramAnonymousImageView) {
                            if (paramAnonymousBitmap != null) {
                                paramAnonymousImageView.setImageBitmap(paramAnonymousBitmap);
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
                PickHistoryFragment.this.thumbnailLoader.display(history.thumbFilePath, holder.coverView, new ThumbnailLoader.ImageCallback() {
                    @Override
                    public final void onImageLoaded(Bitmap paramAnonymousBitmap, ImageView paramAnonymousImageView) {
                        if (paramAnonymousBitmap != null) {
                            paramAnonymousImageView.setImageBitmap(paramAnonymousBitmap);
                        }
                    }
                });
            }
            // The last child of a group shows the bottom divider instead of the inner one
            boolean isLast = paramInt2 == getChildrenCount(paramInt1) - 1;
            holder.topDivider.setVisibility(isLast ? 8 : 0);
            holder.bottomDivider.setVisibility(isLast ? 0 : 8);
            return convertView;
        }

        @Override
        public final boolean isChildSelectable(int paramInt1, int paramInt2) {
            return true;
        }
    }
}
