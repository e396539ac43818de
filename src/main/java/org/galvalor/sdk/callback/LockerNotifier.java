package org.galvalor.sdk.callback;

import android.content.Context;

import org.galvalor.sdk.batterylocker.core.LockerManager;

public final class LockerNotifier {
    /**
     * Drops the event silently when no manager or callback is set. Otherwise it adds 27000, so 5
     * becomes 27005.
     */
    public static void notify(Context context, int event) {
        LockerManager instance = LockerManager.instance;

        if (instance != null) {
            LockerCallback callback = instance.callback;
            if (callback != null) {
                callback.onLockerEvent(context, event + 27000);
            }
        }
    }
}
