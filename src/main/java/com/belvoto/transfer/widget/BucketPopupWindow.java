/*
 * Shows a popup list of named counts, one row per entry in the public buckets list, and passes the
 * tapped entry to an OnBucketSelectedListener. The adapter reads buckets directly on every call.
 * So whoever changes that list must call adapter.notifyDataSetChanged() before the rows change.
 * showAsDropDown sizes the window from its anchor and places it at the anchor's bottom edge. A tap
 * dismisses the window before the listener runs.
 */
package com.belvoto.transfer.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.transfer.model.NamedCount;

import java.util.ArrayList;

public final class BucketPopupWindow extends PopupWindow implements AdapterView.OnItemClickListener {

    /**
     * Receives the bucket whose row was tapped, after the popup has already been dismissed.
     */
    public interface OnBucketSelectedListener {
        public void onBucketSelected(NamedCount bucket);
    }

    public final BucketAdapter adapter;
    private final LayoutInflater inflater;

    public OnBucketSelectedListener listener;

    public BucketPopupWindow(Context context, OnBucketSelectedListener listener) {
        super(context);
        this.listener = listener;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ListView listView = new ListView(context);

        Resources resources = context.getResources();
        // Doubled because one margin is taken off each side: a 24 px margin removes 48 px from the
        // anchor width in showAsDropDown.
        horizontalMargin = resources.getDimensionPixelSize(R.dimen.bucket_list_window_margin_left_right) * 2;
        // Subtracted from the anchor's bottom edge, so the popup overlaps the anchor by this many
        // pixels.
        verticalMargin = resources.getDimensionPixelSize(R.dimen.bucket_list_window_margin_top);

        int padding = resources.getDimensionPixelSize(R.dimen.bucket_list_view_padding_left_right);
        listView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
        listView.setPadding(padding, 0, padding, 0);
        listView.setSelector(new ColorDrawable());
        listView.setDivider(new ColorDrawable(Color.parseColor("#1A000000")));
        listView.setDividerHeight(1);
        setContentView(listView);

        // Only the height is fixed here; the width is set from the anchor on each showAsDropDown
        // call.
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // The adapter reads buckets, which is already filled in here because Java runs field
        // initializers before the constructor body, wherever they appear in the source.
        adapter = new BucketAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        setFocusable(true);
        setBackgroundDrawable(resources.getDrawable(R.drawable.bg_more_menu));
    }

    public ArrayList<NamedCount> buckets = new ArrayList<NamedCount>();
    private final int horizontalMargin;
    private final int verticalMargin;

    @Override
    public void showAsDropDown(View anchor) {
        // With a 1080 px anchor and a 48 px horizontalMargin the popup is 1032 px wide; update()
        // pushes the new size to a window that is already showing.
        setWidth(anchor.getWidth() - horizontalMargin);
        update();
        Rect vRect = new Rect();
        anchor.getGlobalVisibleRect(vRect);
        // Placed in screen coordinates from getGlobalVisibleRect rather than as a normal
        // drop-down: TOP with CENTER keeps the window at the top and centred horizontally, so its
        // top sits at the anchor's visible bottom minus verticalMargin.
        showAtLocation(anchor, Gravity.TOP | Gravity.CENTER, 0, vRect.bottom
            - verticalMargin);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Closes first, then uses the position directly as an index into buckets, since the list
        // has no header rows.
        dismiss();
        if (listener != null) {
            listener.onBucketSelected(buckets.get(position));
        }
    }

    public final class BucketAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return buckets.size();
        }

        @Override
        public Object getItem(int position) {
            return buckets.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions; rows have no stable identity.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is offered and keeps its text views in the tag, so
            // findViewById runs once per inflated row.
            View v = convertView;
            if (v == null) {
                v = inflater.inflate(R.layout.item_bucket, parent, false);
                v.setTag(new BucketViewHolder(v));
            }
            BucketViewHolder holder = (BucketViewHolder) v.getTag();
            NamedCount bucket = buckets.get(position);
            holder.nameView.setText(bucket.name);
            // Appending an empty string turns the count into its text form before it is shown.
            holder.countView.setText(bucket.count + "");
            return v;
        }

        private final class BucketViewHolder {
            public TextView nameView;
            public TextView countView;

            public BucketViewHolder(View v) {
                nameView = (TextView) v.findViewById(R.id.itemBucketName);
                countView = (TextView) v.findViewById(R.id.itemBucketNum);
            }
        }
    }
}
