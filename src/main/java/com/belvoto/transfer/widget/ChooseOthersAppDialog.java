/*
 * Shows another device's app list in a grid, lets the user tick apps one by one or all at once,
 * and hands the ticked apps to a listener. The caller sets peer after construction and before the
 * dialog is first shown, because onCreate reads it once to fill the header and the grid. Every
 * selection change goes through AppAdapter, which holds the item list and the selected list. The
 * dialog then refreshes the grid and calls updateSelectCount, so the Get button is enabled only
 * while something is selected. Pressing Get dismisses the dialog and passes the adapter's selected
 * list to OnAppsSelectedListener.
 */
package com.belvoto.transfer.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.imageloader.core.ImageFetcher;
import com.belvoto.imageloader.core.ImageLoadOption;
import com.belvoto.transfer.message.AppListMessage.AppInfo;
import com.belvoto.transfer.message.Device;
import com.belvoto.transfer.utils.AvatarHelper;
import com.belvoto.transfer.utils.DeviceRoomManager;

import java.util.ArrayList;

public final class ChooseOthersAppDialog extends Dialog implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    /**
     * Read only in onCreate; if it is still null there, the header keeps its layout defaults and
     * the grid stays empty.
     */
    public Device peer;
    public final DeviceRoomManager helper = DeviceRoomManager.getInstance();

    // View相关
    private TextView getButton;
    public ImageView avatarView;
    public TextView titleView;
    public TextView contentView;
    public AppAdapter adapter;
    private OnAppsSelectedListener listener;

    public ChooseOthersAppDialog(Context context, OnAppsSelectedListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_choose_others_app_dialog);

        avatarView = (ImageView) findViewById(R.id.ivAvatar);
        titleView = (TextView) findViewById(R.id.tvItemTitle);
        contentView = (TextView) findViewById(R.id.tvItemContent);
        // 全选
        TextView textView = (TextView) findViewById(R.id.tvGetIt);
        textView.setText(R.string.select_all);
        textView.setOnClickListener(this);

        // 选择应用
        GridView gridView = (GridView) findViewById(R.id.vAppsGV);
        gridView.setOnItemClickListener(this);
        adapter = new AppAdapter(getLayoutInflater(), ImageFetcher.createFetcher(getContext()));
        gridView.setAdapter(adapter);

        // "Get"按钮
        getButton = (TextView) findViewById(R.id.tvGet);
        // Starts disabled because nothing is selected yet; updateSelectCount turns it on once the
        // selection is non-empty.
        getButton.setEnabled(false);
        getButton.setOnClickListener(this);

        if (peer != null) {
            avatarView.setImageResource(AvatarHelper.getAvatarRes(peer.photo));
            titleView.setText(peer.name);
            ArrayList<AppInfo> array = helper.getFileListByDevice(peer.uuid);
            // A null list from the room manager leaves the count text unset and the grid empty.
            if (array != null) {
                contentView.setText(getContext().getString(
                                R.string.room_get_others_apk_desc_he_has_x_apps, array.size()));
                // false skips notifyDataSetChanged; the grid was given the adapter a few lines
                // above and reads the new count when it first lays out.
                adapter.setItems(array, false);
            }
        }

        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 0.5f;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvGetIt:
                // 已全部选中时取消全选，否则全选
                adapter.setAllSelected(adapter.selectedItems.size() != adapter.items.size());
                adapter.notifyDataSetChanged();
                updateSelectCount(adapter.selectedItems.size());
                break;
            case R.id.tvGet:
                // 选择已经选中的文件
                ArrayList<AppInfo> selectedFiles = adapter.selectedItems;
                int selectedSize = selectedFiles.size();
                // With nothing selected the click is ignored and the dialog stays open.
                if (selectedSize > 0) {
                    dismiss();
                    if (listener != null) {
                        listener.onAppsSelected(peer, selectedFiles);
                    }
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // adapter is assigned only in onCreate, so clicks arriving before that are dropped.
        if (adapter != null) {
            adapter.toggleSelectedStatus(position);
            adapter.notifyDataSetChanged();
            updateSelectCount(adapter.selectedItems.size());
        }
    }

    public void updateSelectCount(int count) {
        // getButton is null until onCreate has run, so earlier calls do nothing.
        if (getButton != null) {
            getButton.setEnabled(count > 0);
        }
    }

    /**
     * 选择了应用之后
     */
    public static interface OnAppsSelectedListener {
        public void onAppsSelected(Device recipient, ArrayList<AppInfo> apps);
    }

    final class AppViewHolder {
        public ImageView iconView;
        public TextView titleView;
        public PaddingCheckBox checkBox;

        public AppViewHolder(View view) {
            iconView = (ImageView) view.findViewById(R.id.ivItemIcon);
            titleView = (TextView) view.findViewById(R.id.tvItemTitle);
            checkBox = (PaddingCheckBox) view.findViewById(R.id.cb);

        }
    }

    /**
     * Backs the grid with items and tracks the ticked subset in selectedItems; each click handler
     * must call notifyDataSetChanged after changing it.
     */
    public final class AppAdapter extends BaseAdapter {
        private ImageFetcher imageLoader;
        private final ImageLoadOption displayOptions;
        private LayoutInflater inflater;

        /**
         * Membership uses contains/remove, so AppInfo.equals decides which entry is ticked and
         * which one a toggle removes.
         */
        ArrayList<AppInfo> selectedItems = new ArrayList<AppInfo>();
        ArrayList<AppInfo> items = new ArrayList<AppInfo>();

        public AppAdapter(LayoutInflater inflater, ImageFetcher imageLoader) {
            this.inflater = inflater;
            this.imageLoader = imageLoader;
            displayOptions = new ImageLoadOption();
            displayOptions.scaleIncreaseFactor = 1;
        }

        /**
         * Replaces the content and drops any previous selection; apps must not be null, because
         * addAll would throw.
         */
        public void setItems(ArrayList<AppInfo> apps , boolean needNotifyDataSetChanged) {
            selectedItems.clear();
            items.clear();
            items.addAll(apps);
            if (needNotifyDataSetChanged) {
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.item_choose_others_app, parent, false);
                // The holder is cached in the tag so recycled rows skip the findViewById lookups.
                view.setTag(new AppViewHolder(view));
            }

            final AppViewHolder holder = (AppViewHolder) view.getTag();
            final AppInfo appItem = items.get(position);
            imageLoader.loadBitmap(appItem.imageKey , displayOptions, holder.iconView);
            holder.titleView.setText(appItem.name);
            // The check state is recomputed on every bind, because a recycled row still shows the
            // previous row's state.
            holder.checkBox.setCheckedNotify(selectedItems.contains(appItem), false);
            return view;
        }

        /**
         * 设置所有事件是否被选中
         *
         * @param isAll true表示全部选中，false表示全部取消
         */
        public void setAllSelected(boolean isAll) {
            // true appends only the items that are missing, keeping existing entries in their
            // order; false empties the selection.
            if (isAll) {
                int size = items.size();
                for (int i = 0; i < size; i++) {
                    AppInfo item = items.get(i);
                    if (selectedItems.contains(item)) {
                        continue;
                    }
                    selectedItems.add(item);
                }
            } else {
                selectedItems.clear();
            }
        }

        /**
         * 改变item的选择状态
         */
        public void toggleSelectedStatus(int position) {
            // position is the grid position from onItemClick, so it indexes items directly.
            AppInfo item = items.get(position);
            if (selectedItems.contains(item)) {
                selectedItems.remove(item);
            } else {
                selectedItems.add(item);
            }
        }
    }
}
