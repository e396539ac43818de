/*
 * Reacts to a config-file-updated broadcast by reloading whichever configuration the ex_fn extra
 * names. Four file names are matched exactly and reload on the receiving thread. Lock-screen files
 * are matched by substring and reload on the shared thread pool.
 */
package com.belvoto.transfer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.belvoto.transfer.utils.AdConfigManager;

import common.notification.NotificationManager2;

import org.base.lib.thread.ThreadPool;
import org.enceladus.appexit.monitor.AppExitMonitorConfig;
import org.mimas.notify.NotifyAdsConfig;
import org.galvalor.sdk.settings.LockScreenSettings;

public final class ConfigUpdateReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any other action is ignored.
        if (TextUtils.equals("com.apus.launcher.action.FUD", action)) {
            String exfn = intent.getStringExtra("ex_fn");
            if (TextUtils.equals("notification.json", exfn)) {
                NotificationManager2.getInstance().load(context, true);
            } else if (TextUtils.equals("ad.json", exfn)) {
                AdConfigManager.getInstance().loadConfigs(context);
            } else if (TextUtils.equals("notify_ads.prop", exfn)) {
                NotifyAdsConfig.reload(context);
            } else if (TextUtils.equals("clearance_pl.prop", exfn)) {
                AppExitMonitorConfig.reload(context);
            } else {
                LockScreenSettings lockScreenSettings = LockScreenSettings.getInstance(context);
                // A missing or empty ex_fn reloads nothing, though the LockScreenSettings instance
                // has already been fetched above.
                if (!TextUtils.isEmpty(exfn)) {
                    // The names are checked in order, so an ex_fn containing more than one of
                    // these substrings triggers only the first reload. For example, a name
                    // containing both cl__cg.prop and cl__acs.prop runs CgReload only.
                    if (exfn.contains("cl__cg.prop")) {
                        ThreadPool.getInstance().execute(new LockScreenSettings.CgReload(lockScreenSettings));
                    } else if (exfn.contains("cl__charginglocker_ads.prop")) {
                        ThreadPool.getInstance().execute(new LockScreenSettings.AdsReload(lockScreenSettings));
                    } else if (exfn.contains("cl__acs.prop")) {
                        ThreadPool.getInstance().execute(new LockScreenSettings.AcsReload(lockScreenSettings));
                    }
                }
            }
        }
    }
}
