/*
 * A broadcast receiver that routes a link carried in an intent's data URI. http and https links go
 * to IntentHelper.openUri. tshare links carry a numeric host that selects the main activity, the
 * Facebook page, or the user center opened on its shop. Any other scheme, a missing URI, an
 * unknown number or a failure falls back to launching NewMainActivity with a launcher-style main
 * intent.
 */
package com.belvoto.transfer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.belvoto.NewMainActivity;
import com.belvoto.transfer.utils.ActivityLauncher;
import com.belvoto.transfer.utils.IntentHelper;

import common.share.ShareUtils;

import java.util.Locale;

public class AppLinkResponse extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri uri = intent.getData();

        // An action with no data URI, or one without a scheme, falls through to the main screen.
        final String rawScheme = uri == null ? null : uri.getScheme();
        final String scheme = rawScheme == null ? null : rawScheme.toLowerCase(Locale.getDefault());
        boolean handled = false;
        if (TextUtils.equals("http", scheme) || TextUtils.equals("https", scheme)) {
            IntentHelper.openUri(context, uri.toString());
            handled = true;
        } else if (TextUtils.equals("tshare", scheme)) {
            // Any exception while parsing or launching leaves handled false, so the fallback below
            // still opens the main screen.
            try {
                int type = Integer.parseInt(uri.getHost());
                switch (type) {
                    case 1: {
                        ActivityLauncher.startMainActivity(context, -1);
                        handled = true;
                        break;
                    }
                    case 2: {
                        ShareUtils.openFacebookPage(context);
                        handled = true;
                        break;
                    }
                    case 3: {
                        // Open Shop
                        Bundle args = new Bundle();
                        // The shop flag travels inside a Bundle stored under the args extra.
                        args.putBoolean("goShop", true);
                        Intent launchIntent = new Intent(context, UserCenterActivity.class);
                        // A receiver's context is usually not an Activity, and starting an
                        // activity from one needs a new task.
                        if (!(context instanceof Activity)) {
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        launchIntent.putExtra("args", args);
                        context.startActivity(launchIntent);
                        handled = true;
                        break;
                    }
                }
            } catch (Exception e) {
                // ignored
            }
        }
        if (!handled) {
            // Open the main activity
            Intent launchIntent = new Intent(context, NewMainActivity.class);
            // ACTION_MAIN with the launcher category matches how the home screen starts the app.
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            launchIntent.addCategory(Intent.CATEGORY_DEFAULT);
            launchIntent.setAction(Intent.ACTION_MAIN);
            if (!(context instanceof Activity)) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(launchIntent);
        }
    }

}
