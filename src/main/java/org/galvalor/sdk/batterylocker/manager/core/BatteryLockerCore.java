package org.galvalor.sdk.batterylocker.manager.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.galvalor.sdk.batterylocker.core.BatteryLocker;
import org.uma.event.BusEvent;

/**
 * Drives the periodic check of the lock screen: message 259 starts it (and repeats it), 260 stops
 * it. Each check posts event 3000021 with the current battery info on the locker's bus.
 */
public final class BatteryLockerCore {
    static final long CHECK_INTERVAL = 10000L;

    public final Handler handler;

    public BatteryLockerCore(final BatteryLocker locker) {
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 259:
                        removeMessages(259);
                        locker.eventBus.post(new BusEvent(3000021, locker.batteryMonitor.batteryInfo));
                        sendEmptyMessageDelayed(259, CHECK_INTERVAL);
                        break;
                    case 260:
                        removeMessages(259);
                        break;
                    default:
                        break;
                }
            }
        };
    }
}
