package org.galvalor.sdk.batterylocker.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.galvalor.sdk.batterylocker.core.BatteryLocker;

/**
 * The main screen's side of the lock screen: its screen on/off receiver hands the event to the
 * engine, and it keeps the first-use guide's layout and shown count.
 */
public final class LockerController {
    private static LockerController instance;

    public Context context;
    public int guideLayout;
    public int guideShownCount;

    public final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && LockerPrefs.getInstance(context).isEnabled()) {
                BatteryLocker.getInstance(context).onScreenEvent(intent);
            }
        }
    };

    private LockerController(Context context) {
        this.context = context;
    }

    public static synchronized LockerController getInstance(Context context) {
        if (instance == null) {
            instance = new LockerController(context);
        }
        return instance;
    }
}
