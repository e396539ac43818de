/*
 * Handles the install-referrer broadcast by storing the first referrer string the app receives in
 * the "reg" preferences and ignoring any later one. Three formats are recognised by prefix ("id",
 * "af_tranid", "utm_"). parseParams splits the string into key/value pairs, and recordReferrer
 * saves five of them plus a channel id. Whatever the format, the receiver then logs an event,
 * marks the referrer for upload and starts UpdateService with the channel-registration action.
 */
package com.belvoto.transfer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.belvoto.transfer.utils.RegPrefs;
import com.belvoto.transfer.utils.StatsLogger;

import java.util.HashMap;

/**
 * 收集下载时来源(Referrer)
 */
public class ReferrerReceiver extends BroadcastReceiver {

    private static final String TAG = ReferrerReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String referrer = intent.getStringExtra("referrer");

            // A null referrer extra does nothing. An empty one passes this check but, being stored
            // as empty, does not block a later referrer.
            if (referrer != null) {
                Context appContext = context.getApplicationContext();

                // 读取已记录的来源
                String oldReferrer = appContext.getSharedPreferences("reg",
                        Context.MODE_PRIVATE).getString(
                        "referrer", null);
                if (!TextUtils.isEmpty(oldReferrer)) {
                    // 已存在推广渠道，直接返回
                    return;
                }

                // Stored before parsing, so a repeated broadcast returns at the check above even
                // if parsing here fails.
                appContext.getSharedPreferences("reg",
                        Context.MODE_PRIVATE).edit()
                        .putString("referrer", referrer)
                        .commit();

                // A referrer matching none of the prefixes is still stored, logged and queued for
                // upload, but recordReferrer is not called.
                try {
                    if (referrer.startsWith("id")) {
                        HashMap<String, String> params = parseParams(referrer);

                        String pid = params.get("id");
                        String subId = params.get("subid");

                        // Only pid and subid are used in this format; the other three stored
                        // fields are written as null.
                        recordReferrer(appContext, pid, null, subId, null, null);
                    } else if (referrer.startsWith("af_tranid")) {
                        HashMap<String, String> params = parseParams(referrer);

                        String pid = params.get("pid");
                        String campaign = params.get("c");
                        String siteId = params.get("af_siteid");
                        String advertisingId = params.get("advertising_id");
                        String clickerId = params.get("clickid");

                        recordReferrer(appContext, "appsflyer|" + pid, campaign, siteId, advertisingId, clickerId);
                    } else if (referrer.startsWith("utm_")) {
                        HashMap<String, String> params = parseParams(referrer);

                        String source = params.get("utm_source");
                        String medium = params.get("utm_medium");
                        String campaign = params.get("utm_campaign");
                        String term = params.get("utm_term");
                        String content = params.get("utm_content");

                        // Arguments are passed by position, so utm_medium is stored as "site_id",
                        // utm_term as "adv_id" and utm_content as "contributor".
                        recordReferrer(appContext, source, campaign, medium, term, content);
                    }
                } catch (Exception e) {
                    // 记录失败时忽略
                }
                StatsLogger.logEventWithDefaults("event_received_referrer");

                // Uses the original context rather than appContext; the flag and service start
                // happen even when recordReferrer was skipped.
                RegPrefs.setNeedUploadReferrer(context, true);
                Intent serviceIntent = new Intent(appContext, UpdateService.class);
                serviceIntent.setAction("com.belvoto.intent.action.REGISTER_CHANNEL");
                appContext.startService(serviceIntent);
            }
        }
    }

    private static HashMap<String, String> parseParams(String referrer) {
        HashMap<String, String> params = new HashMap<>();
        // Splits on "&" and then "=", without URL decoding. For example,
        // "utm_source=x&utm_medium=y" gives {utm_source=x, utm_medium=y}.
        String[] all = referrer.split("&");
        if (all.length > 0) {
            for (String temp : all) {
                String[] pair = temp.split("=");
                // Pieces without exactly one "=", such as "flag" or "a=b=c", are dropped; a
                // repeated key keeps its last value.
                if (pair.length == 2) {
                    params.put(pair[0], pair[1]);
                }
            }
        }
        return params;
    }

    /**
     * With SharedPreferences, putString of null removes the key, so missing parameters clear any
     * earlier value.
     */
    private static void recordReferrer(Context context, String pid, String campaign, String siteId, String advId, String contributor) {
        // 记录来源参数
        context.getSharedPreferences("reg", Context.MODE_PRIVATE).edit()
                .putString("pid", pid)
                .putString("campaign", campaign)
                .putString("site_id", siteId)
                .putString("adv_id", advId)
                .putString("contributor", contributor)
                .commit();

        // The pid becomes the channel, including the prefixed form from the second format.
        org.base.lib.util.ClientInfo.setChannel(context, pid);
    }

}
