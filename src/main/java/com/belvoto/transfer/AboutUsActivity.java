/*
 * Shows a fixed list of five entries and acts on taps: feedback email, the website, an update
 * check, and the terms and privacy pages in a WebView. onCreate builds the adapter, adds a footer
 * and registers a local broadcast receiver for update results, which onDestroy unregisters. The
 * receiver reads update info from the broadcast, sets a download path in the public Downloads
 * folder, then shows either an update dialog or a no-update toast. In both cases it saves the info
 * and stores the current time under a preference flag.
 */
package com.belvoto.transfer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.transfer.net.ApiClient;
import com.belvoto.transfer.net.UpdateInfo;
import com.belvoto.transfer.net.UpdateMessages;
import com.belvoto.transfer.utils.CommonUtils;
import com.belvoto.transfer.utils.IntentHelper;
import com.belvoto.transfer.utils.PreferenceHelper;
import com.belvoto.transfer.utils.ToastUtil;
import com.belvoto.transfer.widget.GradientLineDrawable;

import common.util.Throttle;

import java.io.File;
import java.util.ArrayList;

public class AboutUsActivity extends BaseActivity implements AdapterView.OnItemClickListener{

    /**
     * Cached as each row's tag, so a recycled row reuses its looked-up views instead of searching
     * the layout again.
     */
    final class AboutUsViewHolder {

        public TextView titleView;
        public View dividerView;
        public View topSpacingView;
        public View bottomSpacingView;

        public AboutUsViewHolder(View itemView) {
            titleView = (TextView) itemView.findViewById(R.id.tvItemTitle);
            dividerView = itemView.findViewById(R.id.vDivide);
            topSpacingView = itemView.findViewById(R.id.vTopSpacing);
            bottomSpacingView = itemView.findViewById(R.id.vBottomSpacing);
        }

    }

    /**
     * type is the value onItemClick switches on, from 0 to 4, and titleResId is the string
     * resource shown as the row title.
     */
    final class AboutUsEntry {

        public AboutUsEntry(int type, int titleResId) {
            this.type = type;
            this.titleResId = titleResId;
        }

        public int type;
        public int titleResId;

    }

    final class AboutUsAdapter extends BaseAdapter {

        /**
         * The order of the adds sets both the list order and each entry's type number, so adding
         * or moving an entry means updating the switch in onItemClick.
         */
        public AboutUsAdapter(Context context, LayoutInflater inflater) {
            mInflater = inflater;
            mContentItems.add(new AboutUsEntry(0, R.string.about_us_contact));
            mContentItems.add(new AboutUsEntry(1, R.string.about_us_website));
            mContentItems.add(new AboutUsEntry(2, R.string.about_us_check_update));
            mContentItems.add(new AboutUsEntry(3, R.string.about_us_terms_service));
            mContentItems.add(new AboutUsEntry(4, R.string.about_us_privacy_policy));
            mSpacingPixels = CommonUtils.dpToPx(context, 8.0F);
        }

        @Override
        public final int getCount() {
            return mContentItems.size();
        }

        @Override
        public final Object getItem(int position) {
            return mContentItems.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when no recycled view is offered, and its holder is stored as
            // the tag read back just below.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_about_us_entry, parent, false);
                convertView.setTag(new AboutUsViewHolder(convertView));
            }
            AboutUsEntry itemData = mContentItems.get(position);
            AboutUsViewHolder holder = (AboutUsViewHolder) convertView.getTag();
            holder.titleView.setText(itemData.titleResId);
            // The divider is hidden on the last row, top spacing shows only on the first and
            // bottom spacing only on the last; with five entries, row 0 gets top spacing and a
            // divider, and row 4 gets bottom spacing and no divider.
            boolean lastEntry = (position == getCount() - 1);
            holder.dividerView.setVisibility(lastEntry ? View.GONE : View.VISIBLE);
            holder.topSpacingView.setVisibility((position == 0) ? View.VISIBLE : View.GONE);
            holder.bottomSpacingView.setVisibility(lastEntry ? View.VISIBLE : View.GONE);
            return convertView;
        }

        private ArrayList<AboutUsEntry> mContentItems = new ArrayList<>();
        private final int mSpacingPixels;
        private LayoutInflater mInflater;

    }

    public static void start(Context context) {
        Intent intent = new Intent(context, AboutUsActivity.class);
        // A non-Activity context can only start an activity in a new task, so the flag is added in
        // that case.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_about_us);
        
        findViewById(R.id.vRootLayout).setBackgroundDrawable(GradientLineDrawable.getInstance());
        findViewById(R.id.ivBack).setOnClickListener(this);

        ListView table = (ListView) findViewById(R.id.lv);
        mAdapter = new AboutUsAdapter(appContext, getLayoutInflater());
        table.setAdapter(mAdapter);

        View footerView = getLayoutInflater().inflate(R.layout.lv_foot, table, false);
        // The footer sits after the adapter rows, so its position equals getCount(); the bounds
        // check in onItemClick drops taps on it.
        table.addFooterView(footerView);
        table.setOnItemClickListener(this);

        IntentFilter updateFilter = new IntentFilter("com.belvoto.intent.action_update_result");
        // Registered with LocalBroadcastManager, so only broadcasts sent through the local manager
        // in this process reach mUpdateReceiver.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(mUpdateReceiver, updateFilter);
    }

    @Override
    public void onClick(View v) {
        // The back arrow is the only view given this listener here, so any click ends the screen.
        super.onClick(v);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(mUpdateReceiver);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!Throttle.allow())
            return;
        // Positions at or past the adapter count belong to the footer and are ignored.
        if (position >= mAdapter.getCount())
            return;
        AboutUsEntry entry = (AboutUsEntry) mAdapter.getItem(position);

        // Cases are matched by value, so listing 4 before 3 has no effect.
        switch (entry.type) {
        case 0: { // Contact Us
            IntentHelper.sendFeedbackEmail(this);
            break;
        }
        case 1: { // Access web site
            IntentHelper.openUri(appContext, appContext.getString(R.string.ts_official_website));
            break;
        }
        case 2: { // Check Update
            // No result is handled here; an update result broadcast with the action registered in
            // onCreate is handled by mUpdateReceiver.
            ApiClient.getInstance();
            ApiClient.reportStats(appContext);
            break;
        }
        case 4: { // Privacy Policy
            WebViewActivity.launch(this, getString(R.string.url_privacy_policy));
            break;
        }
        case 3: { // Terms Of Service
            WebViewActivity.launch(this, getString(R.string.url_terms_service));
            break;
        }
        }
    }

    private AboutUsAdapter mAdapter;
    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {
            // The action is checked again even though the filter already limits what arrives.
            if (TextUtils.equals("com.belvoto.intent.action_update_result", intent.getAction())) {
                UpdateInfo updateInfo = new UpdateInfo();
                UpdateMessages.readUpdateInfo(updateInfo, intent);
                // Fixed file name in the public Downloads directory, stored in diffInfo before the
                // dialog gets the info.
                String dlUrl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + "TShare.apk";
                updateInfo.diffInfo = dlUrl;
                if (updateInfo.isUpdate()) {
                    IntentHelper.showUpdateDialog(context, updateInfo, updateInfo.isMerged());
                } else
                    ToastUtil.showToast(context, R.string.about_us_check_update_result_no_update);
                // Saving and the timestamp happen whether or not an update was found.
                updateInfo.save(context);
                PreferenceHelper.putLong2(context, PreferenceHelper.NCU_FLAG, System.currentTimeMillis());
            }
        }

    };

}
