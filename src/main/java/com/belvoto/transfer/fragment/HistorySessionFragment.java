/*
 * Shows one device's transfer history as a conversation of messages, file transfers and day
 * headers. The Device and the history entry to scroll to arrive as arguments and are read in
 * onCreate. onViewCreated styles the list and starts SessionLoadTask, which fills SessionAdapter
 * and scrolls to that entry. The switcher runs SessionFilterTask, which rebuilds the visible rows
 * from allItems, either all of them or only transfer rows (msgType 3 and 4), and adds the day
 * headers again each time. Tapping a transfer row opens its file.
 */
package com.belvoto.transfer.fragment;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.imageloader.core.ImageFetcher;
import com.belvoto.transfer.holder.DeviceItemHolder;
import com.belvoto.transfer.holder.ProgressItemHolder;
import com.belvoto.transfer.model.TransferHistory;
import com.belvoto.transfer.message.Device;
import com.belvoto.transfer.utils.DateUtil;
import com.belvoto.transfer.utils.FileUtils;
import com.belvoto.transfer.widget.EmptyListView;
import com.belvoto.transfer.widget.Switcher;

import common.util.Throttle;

import java.util.ArrayList;

public final class HistorySessionFragment extends Fragment implements Switcher.OnSwitcherChangedListener {
    EmptyListView listView;
    Device device;
    /**
     * Record id of the history entry to scroll to, or -1 for none; SessionLoadTask compares it
     * with each entry's recordId.
     */
    int selectedIndex;
    SessionAdapter adapter;
    private View.OnClickListener itemClickListener;

    public HistorySessionFragment() {
        selectedIndex = -1;
        // Each tappable row carries its position as a tag, set in getView, and getItem uses it to
        // index displayItems.
        itemClickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if(Throttle.allow()){
                    Object tag = view.getTag();
                    FragmentActivity activity = getActivity();
                    if (tag != null && activity != null) {
                        int position = (Integer) tag;
                        TransferHistory item = (TransferHistory) adapter.getItem(position);
                        // Only transfer rows, msgType 3 and 4, react. mediaType 17 opens the file
                        // explorer at dataPath; any other media type opens the file itself. Other
                        // message types do nothing.
                        switch (item.msgType) {
                            case 3:
                            case 4:
                                if (item.mediaType == 17) {
                                    FileUtils.openFileExplorer(activity.getApplicationContext(), item.dataPath);
                                } else {
                                    FileUtils.openFileByPath(getActivity(), item.dataPath);
                                }
                        }
                    }
                }
            }
        };
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = this.getArguments();
        if (arguments != null) {
            device = (Device) arguments.getSerializable("device");
            // A missing key yields -1, the same as no selection.
            selectedIndex = arguments.getInt("selectedHistory", -1);
        }

        // Built here with the activity as context, so the adapter and its image fetcher exist
        // before the list view is set up.
        adapter = new SessionAdapter(getActivity());
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_history_session, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Switcher s = (Switcher) view.findViewById(R.id.switcher);
        s.setOnSwitcherChangedListener(this);
        listView = (EmptyListView) view.findViewById(R.id.lv);
        final ListView listView = this.listView.getInternalListView();
        // A transparent divider of this height spaces the rows, and the same value pads the top
        // and bottom of the list. The transparent selector hides the pressed highlight.
        int margin = this.getResources().getDimensionPixelSize(R.dimen.trans_list_view_divide_height);
        listView.setDivider(new ColorDrawable(0));
        listView.setDividerHeight(margin);
        listView.setPadding(0, margin, 0, margin);
        listView.setSelector(new ColorDrawable(0));
        this.listView.setAdapter(adapter);
        // Without a device nothing is loaded and the list stays empty.
        if (device != null) {
            (new SessionLoadTask(this)).execute(new Context[]{this.getActivity()});
        }

    }

    @Override
    public final void onSwitched(View buttonView, boolean isChecked) {
        // isChecked true keeps only transfer rows; false shows all of them. The filtering runs in
        // onPostExecute on the UI thread.
        SessionAdapter adapter = this.adapter;
        (new SessionFilterTask(adapter, isChecked)).execute(new Void[0]);
    }


    /**
     * allItems holds everything loaded. filteredItems is the current subset plus date headers.
     * displayItems is what the ListView reads. All three change only on the UI thread.
     */
    public final class SessionAdapter extends BaseAdapter {
        ArrayList<TransferHistory> displayItems = new ArrayList();
        ArrayList<TransferHistory> allItems = new ArrayList();
        ArrayList<TransferHistory> filteredItems = new ArrayList();
        private LayoutInflater inflater;
        private final ImageFetcher imageLoader;
        /**
         * Avatar drawables for this device and for the other device. SessionLoadTask sets them
         * before the first rows are bound.
         */
        int selfBubbleRes;
        int otherBubbleRes;

        public SessionAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            imageLoader = ImageFetcher.createFetcher(context);
        }

        /** Inserts a date header before the first item and wherever the day changes. */
        final void insertDateHeaders() {
            // Works on filteredItems in place. Each insertion shifts the later items by one, so
            // count grows and i steps past both the new header and the item it precedes. Example:
            // items A and B on day 1 and C on day 2 become [H1, A, B, C] after the first insert.
            // At i = 3, C starts a new day, giving [H1, A, B, H2, C], and the loop ends at i = 5.
            // Headers never become lastDate because the loop steps over them. filteredItems must
            // hold no headers when this runs.
            int count = this.filteredItems.size();
            if (count > 0) {
                long lastDate = this.filteredItems.get(0).date;
                this.insertDateHeader(lastDate, 0);
                count++;

                int i = 1;
                while (i < count) {
                    long date = this.filteredItems.get(i).date;
                    if (!DateUtil.isSameDay(lastDate, date)) {
                        this.insertDateHeader(date, i);
                        i++;
                        count++;
                    } else {
                        date = lastDate;
                    }
                    i++;
                    lastDate = date;
                }
            }

        }

        private void insertDateHeader(long date, int position) {
            TransferHistory header = new TransferHistory();
            // msgType 5 marks a header. The formatted day goes in dataPath, which getView displays
            // for this type; the header's date field is never set.
            header.msgType = 5;
            header.dataPath = DateUtil.formatDate(date);
            this.filteredItems.add(position, header);
        }

        @Override
        public final int getCount() {
            return this.displayItems.size();
        }

        @Override
        public final Object getItem(int position) {
            return this.displayItems.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return (long) position;
        }

        @Override
        public final int getViewTypeCount() {
            // Five view types, matching msgType 1 to 5.
            return 5;
        }

        @Override
        public final int getItemViewType(int position) {
            // Maps msgType 1..5 to view types 0..4. ListView needs every type below
            // getViewTypeCount, so each entry's msgType must lie in that range.
            return this.displayItems.get(position).msgType - 1;
        }

        @Override
        public final View getView(int position, View convertView,
                                  ViewGroup parent) {
            boolean self = false;
            TransferHistory item = this.displayItems.get(position);
            int msgType = item.msgType;
            View itemView = convertView;
            if (itemView == null) {
                // Layout by type: 1 sent message, 3 sent transfer, 4 received transfer, 5 day
                // header, and the default, in practice 2, a received message. ListView recycles
                // only views of the same type, so a reused view's tag matches the holder expected
                // below.
                switch (msgType) {
                    case 1:
                        itemView = inflater.inflate(R.layout.item_msg_send, parent, false);
                        DeviceItemHolder deviceItemHolder = new DeviceItemHolder(itemView);
                        itemView.setTag(deviceItemHolder);
                        break;
                    default:
                        itemView = inflater.inflate(R.layout.item_msg_receive, parent, false);
                        DeviceItemHolder dir = new DeviceItemHolder(itemView);
                        itemView.setTag(dir);
                        break;
                    case 3:
                        itemView = inflater.inflate(R.layout.item_trans_send, parent, false);
                        ProgressItemHolder progressItemHolder = new ProgressItemHolder(itemView);
                        itemView.setTag(progressItemHolder);
                        break;
                    case 4:
                        itemView = inflater.inflate(R.layout.item_trans_receive, parent, false);
                        ProgressItemHolder pir = new ProgressItemHolder(itemView);
                        itemView.setTag(pir);
                        break;
                    case 5:
                        itemView = inflater.inflate(R.layout.item_msg_event, parent, false);
                        itemView.setTag(itemView.findViewById(R.id.tvItemContent));
                        break;
                }
            }

            // Types 1 and 3 are this device's own rows and use selfBubbleRes.
            if (msgType == 3 || msgType == 1) {
                self = true;
            }

            if (msgType == 5) {
                TextView tv = (TextView) itemView.getTag();
                tv.setText(item.dataPath);
            } else if (msgType != 1 && msgType != 2) {
                ProgressItemHolder holder = (ProgressItemHolder) itemView.getTag();
                View contentView = holder.contentView;
                if (contentView != null) {
                    // The position tag lets itemClickListener find the tapped entry.
                    contentView.setTag(Integer.valueOf(position));
                    contentView.setOnClickListener(itemClickListener);
                }

                ImageView iconView = holder.iconView;
                if (item.defaultIconRes > 0) {
                    iconView.setImageResource(item.defaultIconRes);
                }

                // For mediaType 12 the data file itself serves as the thumbnail.
                if (item.mediaType == 12) {
                    item.thumbFilePath = item.dataPath;
                }

                String path = item.thumbFilePath;
                if (!TextUtils.isEmpty(path)) {
                    // Paths beginning with "content" are treated as content URIs and set directly;
                    // any other path, such as a file path, goes through the ImageFetcher.
                    if (path.startsWith("content")) {
                        iconView.setImageURI(Uri.parse(path));
                    } else {
                        imageLoader.loadBitmap(path, iconView);
                    }
                }

                holder.nameView.setText(item.title);
                holder.sizeView.setText(item.sizeStr);
                holder.progressBar.setProgress(100);
                TextView textView = holder.progressTextView;
                if (item.openActionNameRes > 0) {
                    textView.setText(item.openActionNameRes);
                }

                holder.avatarView.setImageResource(self ? selfBubbleRes : otherBubbleRes);
            } else {
                // Types 1 and 2 are plain messages whose text is held in dataPath.
                DeviceItemHolder holder = (DeviceItemHolder) itemView.getTag();
                holder.contentView.setText(item.dataPath);
                holder.avatarView.setImageResource(msgType == 1 ? selfBubbleRes : otherBubbleRes);
            }

            return itemView;
        }
    }
}
