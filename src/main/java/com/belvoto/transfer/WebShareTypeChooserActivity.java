/*
 * Lets the user choose how to send the app to someone. Hotspot opens WebShareActivity with the
 * incoming intent. Bluetooth confirms, then hands the app's own package file to a system Bluetooth
 * sender. A further dialog offers a social app, SMS or email. Clicks pass through Throttle, and
 * each path logs a stats event. SMS and email carry a link from buildShareLink, which is either an
 * app-store listing or a download link with the user's invite code.
 */
package com.belvoto.transfer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.belvoto.R;
import com.belvoto.transfer.utils.DialogHelper;
import com.belvoto.transfer.utils.IntentHelper;
import com.belvoto.transfer.utils.PreferenceHelper;
import com.belvoto.transfer.utils.StatsLogger;
import com.belvoto.transfer.utils.ToastUtil;
import com.belvoto.transfer.widget.GradientLineDrawable;
import com.belvoto.transfer.widget.MessageDialog;
import com.belvoto.transfer.widget.ShareTypeDialog;

import common.util.GlobalConfig;
import common.util.Throttle;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class WebShareTypeChooserActivity extends BaseActivity implements ShareTypeDialog.ShareTypeListener {
    private ShareTypeDialog shareTypeDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_web_share_type_chooser);
        findViewById(R.id.vRootLayout).setBackgroundDrawable(GradientLineDrawable.getInstance());

        findViewById(R.id.vBluetoothType).setOnClickListener(this);
        findViewById(R.id.vHotSpotType).setOnClickListener(this);
        findViewById(R.id.tvMoreWaysSend).setOnClickListener(this);
        findViewById(R.id.ivBack).setOnClickListener(this);
        // The source page is optional; when present, it is logged as a value of the same event.
        String from = getIntent().getStringExtra("webShareTypeAct_from");
        if (TextUtils.isEmpty(from)) {
            StatsLogger.logEvent("event_accessChooseWebShareTypePage");
        } else {
            StatsLogger.logEventWithValue("event_accessChooseWebShareTypePage", "from_page", from);
        }
    }

    /**
     * Created lazily, seeded once with the clock, then reused on every later call.
     */
    private Random random;

    private String buildShareLink() {
        if(random == null){
            random = new Random(System.currentTimeMillis());
        }
        String content;
        // nextInt(100) gives 0 to 99, so 50 to 99 (half the range) pick the store listing and 0 to
        // 49 the download link; for example, 72 gives the store URL and 12 the download host URL.
        if (random.nextInt(100) > 49) {
            content = "https://play.google.com/store/apps/details?id=com.belvoto";
        } else {
            Context context = this.appContext;
            content = GlobalConfig.Urls.downloadHost + "/t?t=gp";
            String inviteCode = PreferenceHelper.getString2(context, "my_invite_code");
            // Without a saved invite code the link stays at "/t?t=gp"; with a code X it becomes
            // "/t?t=gp&c=X".
            if (!TextUtils.isEmpty(inviteCode)) {
                content = content + "&c=" + inviteCode;
            }
        }
        return content;
    }

    @Override
    public void onClick(View v) {
        // Every click goes through Throttle.allow; a click it refuses does nothing.
        if (Throttle.allow()) {
            switch (v.getId()) {
                case R.id.ivBack:
                    finish();
                    break;
                case R.id.vHotSpotType:
                    Intent intent = new Intent(this, WebShareActivity.class);
                    // The whole incoming intent is passed along as the "args" extra.
                    intent.putExtra("args", getIntent());
                    startActivity(intent);
                    StatsLogger.logEvent("event_clickHotspotInChooseWebShareTypePage");
                    break;
                case R.id.vBluetoothType:
                    new MessageDialog(this).setTitleText(R.string.dialog_choose_share_type_open_bt_title)
                            .setMessage(R.string.dialog_choose_share_type_open_bt_content)
                            .setLeftButton(R.string.cancel, null)
                            .setRightButton(R.string.ok, getResources().getColor(R.color.main_bg_blue), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = null;
                                    ActivityInfo bt = null;
                                    final Context context = WebShareTypeChooserActivity.this.appContext;
                                    PackageManager packageManager = context.getPackageManager();
                                    HashMap<String, ActivityInfo> packageName2ResolveInfoMap = null;
                                    try {
                                        intent = new Intent();
                                        intent.setAction(Intent.ACTION_SEND);
                                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(context.getPackageCodePath())));
                                        intent.setType("*/*");
                                        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);

                                        packageName2ResolveInfoMap = new HashMap<>();
                                        for (ResolveInfo info : list) {
                                            ActivityInfo ai = info.activityInfo;
                                            String packageName = ai.applicationInfo.processName;
                                            if (packageName.contains("bluetooth")) {
                                                packageName2ResolveInfoMap.put(packageName, ai);
                                            }
                                        }

                                    } catch (Exception e) {
                                        // Any failure leaves the map null or only partly filled;
                                        // the code below then starts nothing or picks from what
                                        // was collected.
                                        e.printStackTrace();
                                    }

                                    if (packageName2ResolveInfoMap != null && packageName2ResolveInfoMap.size() > 0) {
                                        // Tries the stock platform Bluetooth process first, then a
                                        // second named Bluetooth process, and otherwise takes any
                                        // entry; HashMap order makes that last pick arbitrary.
                                        bt = packageName2ResolveInfoMap.get("com.android.bluetooth");
                                        if (bt == null) {
                                            bt = packageName2ResolveInfoMap.get("com.mediatek.bluetooth");
                                        }
                                        if (bt == null) {
                                            for (ActivityInfo activityInfo : packageName2ResolveInfoMap.values()) {
                                                bt = activityInfo;
                                                break;
                                            }
                                        }
                                    }

                                    if (bt != null) {
                                        // The map is keyed by process name, but the component uses
                                        // the activity's package and class names; NEW_TASK is set
                                        // because the start goes through the application context.
                                        intent.setComponent(new ComponentName(bt.packageName, bt.name));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intent);
                                    }
                                    // Stats are recorded whether or not a sender was found.
                                    StatsLogger.incrementCounter(appContext, 10004);
                                    StatsLogger.logEvent("event_clickBluetoothInChooseWebShareTypePage");
                                }
                            }).show();
                    break;
                case R.id.tvMoreWaysSend:
                    // The dialog is created once and reused, and show is skipped while it is
                    // already visible.
                    if (shareTypeDialog == null) {
                        shareTypeDialog = new ShareTypeDialog(this, this);
                    }
                    if (!shareTypeDialog.isShowing()) {
                        shareTypeDialog.show();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A showing dialog is dismissed and stripped of its listeners before super.onDestroy, so
        // it does not outlive the page.
        if (shareTypeDialog != null && shareTypeDialog.isShowing()) {
            shareTypeDialog.dismiss();
            DialogHelper.clearDialogListeners(shareTypeDialog);
        }
        super.onDestroy();
    }

    @Override
    public void onFacebookClick() {
        // If the package is installed, a plain-text send of the store URL is aimed at the handler
        // whose label matches. If no handler matches, the intent stays implicit and the system
        // resolves it. If the package is not installed, a web URL from resources is opened
        // instead.
        if (IntentHelper.isPackageInstalled(appContext, "com.facebook.katana")) {
            // user has already installed fb.
            Context context = this.appContext;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.gp_url, "com.belvoto"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PackageManager packageManager = context.getPackageManager();
            for (ResolveInfo info : packageManager.queryIntentActivities(intent, 0)) {
                if (TextUtils.equals(info.loadLabel(packageManager), "Facebook")) {
                    intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                    break;
                }
            }
            context.startActivity(intent);
        } else {
            IntentHelper.openUri(appContext, getString(R.string.fb_url));
        }
        StatsLogger.logEvent("clickFBInChooseWebShareTypePage");
    }

    @Override
    public void onSmsClick() {
        // The counter is bumped before knowing whether an SMS app exists; on success the chosen
        // link is logged, and on failure a toast shows.
        String text = buildShareLink();
        StatsLogger.incrementCounter(appContext, 10005);
        if (IntentHelper.sendSms(appContext, getString(R.string.choose_share_type_sms_type_sms_content, text))) {
            StatsLogger.logEventWithValue("event_clickSMSInChooseWebShareTypePage", "type", text);
        } else {
            StatsLogger.logEventWithDefaults("event_noSmsApp");
            ToastUtil.showToast(appContext, R.string.choose_share_type_toast_no_sms_app_found);
        }
    }

    @Override
    public void onEmailClick() {
        // Same flow as SMS: a new random link, the counter is bumped first, then either the link
        // is logged or a no-app toast shows.
        String text = buildShareLink();
        StatsLogger.incrementCounter(appContext, 10006);
        if (IntentHelper.sendEmail(appContext, getString(R.string.choose_share_type_email_type_email_subject),
                getString(R.string.choose_share_type_email_type_email_content, text))) {
            StatsLogger.logEventWithValue("event_clickEMAILInChooseWebShareTypePage", "type", text);
        } else {
            StatsLogger.logEventWithDefaults("event_noEmailApp");
            ToastUtil.showToast(appContext, R.string.choose_share_type_toast_no_email_app_found);
        }
    }
}
