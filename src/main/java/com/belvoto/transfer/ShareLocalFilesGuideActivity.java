/*
 * Shows a guide screen for sharing local files. The "extra_action" intent extra read in onCreate
 * decides where the Start button leads, and both Start and the back icon end in finish(). A Start
 * tap also records the tap time and logs an event before navigating.
 */
package com.belvoto.transfer;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.belvoto.R;
import com.belvoto.transfer.utils.PreferenceHelper;
import com.belvoto.transfer.utils.StatsLogger;
import com.belvoto.transfer.utils.TitleBar2;

import common.util.Throttle;

public class ShareLocalFilesGuideActivity extends BaseActivity {

    private int action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_share_local_files_guide);

        findViewById(R.id.ivBack).setOnClickListener(this);
        findViewById(R.id.tvStart).setOnClickListener(this);

        // A missing extra defaults to 2, the file-picker branch; any value other than 1, 2 or 3
        // starts nothing.
        action = getIntent().getIntExtra("extra_action", 2);

        int color = Color.parseColor("#457BF5");

        TitleBar2 titleBar2 = new TitleBar2(this);
        titleBar2.setTintColor(color);
        titleBar2.setTintEnabled(true);
    }

    @Override
    public void onClick(final View v) {
        // Throttle.allow() gates both buttons, so rapid repeat taps are dropped.
        if (!Throttle.allow())
            return;

        switch (v.getId()) {
            case R.id.tvStart: {
                // Stores the time of the last Start tap, in epoch milliseconds, before any
                // navigation.
                PreferenceHelper.putLong2(appContext,
                        PreferenceHelper.LAST_SHARE_LOCAL_FILES, System.currentTimeMillis());

                StatsLogger.logEventWithDefaults("event_clickStartInShareLocalGuidePage");

                switch (action) {
                    case 3:
                        Intent intent = new Intent(this, WebShareActivity.class);
                        intent.putExtra("extra_shareLocalFiles", true);
                        startActivity(intent);
                        break;

                    case 2:
                        intent = new Intent(this, PickTransferFileActivity.class);
                        intent.putExtra("extra_shareLocal", true);
                        intent.putExtra("extra_selectedPage", 1);
                        intent.putExtra("extra_showWebShareInfo", true);
                        startActivity(intent);
                        break;

                    case 1:
                        finish();
                        break;
                }
            }
            // There is no break after the tvStart block, so control falls into this case and the
            // guide finishes after every Start tap.
            case R.id.ivBack:
                finish();
                break;
        }
    }
}
