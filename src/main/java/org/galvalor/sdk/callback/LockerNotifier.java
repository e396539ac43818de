/*
 * Forwards locker events to the statistics callback held by the shared locker config, adding 27000
 * to each event code.
 */
package org.galvalor.sdk.callback;

import android.content.Context;

import org.galvalor.sdk.batterylocker.core.LockerConfig;

public final class LockerNotifier {
    /**
     * Does nothing when the config instance or its callback is null; event 5 reaches the callback
     * as 27005.
     */
    public static void notify(Context context, int event) {
        LockerConfig instance = LockerConfig.instance;

        if (instance != null) {
            LockerCallback callback = instance.statsCallback;
            if (callback != null) {
                callback.onLockerEvent(context, event + 27000);
            }
        }
    }

    /** An ad request of the given slot has started. */
    public static void notifyLockerFragmentLoaded(Context context, int slot) {
        // The slot number is passed on as the event code itself.
        notify(context, slot);
    }
}
