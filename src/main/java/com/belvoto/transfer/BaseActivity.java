/*
 * Shared base for the app's activities. Each instance joins a static set of live activities when
 * it is created and leaves that set when destroyed, which lets the static helpers finish or look
 * for particular screens. On create it registers a local broadcast receiver that finishes the
 * activity on the exit action. Subclasses may also opt into personal-info broadcasts through
 * registerPersonalInfoReceiver. onDestroy undoes everything onCreate and that method set up,
 * including the application-wide launch counter.
 */
package com.belvoto.transfer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.belvoto.transfer.utils.CommonUtils;
import com.belvoto.transfer.utils.NotificationUtils;

import java.util.HashSet;

public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Holds every BaseActivity between its onCreate and onDestroy. The field is static, so one set
     * is shared by all subclasses.
     */
    static HashSet<Activity> activities = new HashSet<>();

    public boolean isResumed = false;
    protected String simpleName = "Base";
    protected boolean isDestroyed;
    public Context appContext;
    private PersonalInfoReceiver personalInfoReceiver;
    /**
     * Each activity has its own receiver, so one exit broadcast finishes every live BaseActivity,
     * each one handling it separately. The update-cancel action goes to onUpdateCancel.
     */
    private BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            if ("com.belvoto.intent.action.exit".equals(actionName)) {
                finish();
            } else if ("com.belvoto.intent.action.update_cancel".equals(actionName)) {
                onUpdateCancel();
            }
        }
    };

    /**
     * finish only schedules destruction, so the set is not changed during this loop. Each entry is
     * removed later in its own onDestroy.
     */
    protected static void finishPickTransferActivities() {
        for (Activity activity : activities) {
            if (activity instanceof PickTransferFileActivity) {
                activity.finish();
            }
        }
    }

    protected static boolean isUserCenterOpen() {
        for (Activity activity : activities) {
            if (activity instanceof UserCenterActivity) {
                return true;
            }
        }
        return false;
    }

    protected static void onUpdateCancel() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        simpleName = getClass().getSimpleName();
        // Must pair with the remove in onDestroy, or the static set keeps the finished activity
        // reachable.
        activities.add(this);

        IntentFilter filter = new IntentFilter("com.belvoto.intent.action.exit");
        filter.addAction("com.belvoto.intent.action.update_cancel");
        // Must be undone in onDestroy, or the shared LocalBroadcastManager keeps holding the
        // receiver, and this activity through it.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(exitReceiver, filter);

        // Counts live activities, together with the decrement in onDestroy.
        TheApplication.launchCount++;

        if (CommonUtils.isKitKatOrLater()) {
            getWindow().addFlags(67108864);
        }
    }

    /**
     * Reuses one receiver instance, so onDestroy unregisters exactly what was registered here.
     */
    public final void registerPersonalInfoReceiver() {
        if (personalInfoReceiver == null) {
            personalInfoReceiver = new PersonalInfoReceiver();
        }
        LocalBroadcastManager.getInstance(appContext).registerReceiver(personalInfoReceiver,
                new IntentFilter("com.belvoto.intent.action.personal_info_changed"));
    }

    public void onClick(View v) {}

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Callers read this to tell whether the activity is in the foreground; onPause clears it
        // again.
        isResumed = true;

        // Runs on every resume of every subclass, so these two notifications are cleared whenever
        // any of these screens comes to the front.
        NotificationUtils.cancelNotification(appContext, 105);
        NotificationUtils.cancelNotification(appContext, 101);
        FlurryAgent.onPageView();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isDestroyed = true;

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(appContext);
        localBroadcastManager.unregisterReceiver(exitReceiver);
        // Only registerPersonalInfoReceiver creates this receiver, so activities that never called
        // it have nothing to unregister.
        if (personalInfoReceiver != null) {
            localBroadcastManager.unregisterReceiver(personalInfoReceiver);
        }
        TheApplication.launchCount--;

        activities.remove(this);
    }

    protected void onPersonalInfoChanged() {}

    /**
     * Forwards only the personal-info action to onPersonalInfoChanged, which subclasses override.
     * Other actions are ignored.
     */
    private final class PersonalInfoReceiver extends BroadcastReceiver {
        public final void onReceive(Context context, Intent intent) {
            if (TextUtils.equals("com.belvoto.intent.action.personal_info_changed",
                    intent.getAction())) {
                onPersonalInfoChanged();
            }
        }
    }
}
