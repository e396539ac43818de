/*
 * Reacts to package-added broadcasts only for fresh installs: when EXTRA_REPLACING is absent or
 * false, it asks NotificationManager2 to show notifications for condition 1, and updates of
 * installed apps are ignored.
 */
package com.belvoto.transfer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import common.notification.NotificationManager2;

public class AppAddedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (TextUtils.equals(Intent.ACTION_PACKAGE_ADDED, intent.getAction())) {
            final boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            if (!replacing) {
                NotificationManager2.getInstance().showForCondition(1);
            }
        }
    }

}
