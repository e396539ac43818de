package org.galvalor.sdk.batterylocker.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import org.galvalor.sdk.activity.DismissActivity;
import org.galvalor.sdk.batterylocker.ChargingCoreService;
import org.galvalor.sdk.batterylocker.main.LockerPrefs;
import org.galvalor.sdk.batterylocker.manager.core.BatteryLockerCore;
import org.galvalor.sdk.batterylocker.model.BatteryInfo;
import org.greenrobot.eventbus.EventBus;
import org.uma.event.BusEvent;

/**
 * The charging lock screen's engine: keeps the battery state from the system broadcasts, posts it
 * on its own event bus and opens the lock screen when power is connected or the screen turns on or
 * off while charging, the locker is enabled and no call is in progress.
 */
public final class BatteryLocker {
    private static BatteryLocker instance;

    public final EventBus eventBus = new EventBus();
    public final BatteryMonitor batteryMonitor = new BatteryMonitor();
    public final BatteryLockerCore core;
    public Context context;
    /** True while a lock screen is built (set by ChargingView, cleared by LockerMainView.release). */
    private boolean showing;
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onSystemEvent(intent);
        }
    };

    private BatteryLocker(Context context) {
        this.context = context != null ? context.getApplicationContext() : null;
        this.core = new BatteryLockerCore(this);
    }

    public static synchronized BatteryLocker getInstance(Context context) {
        if (instance == null) {
            instance = new BatteryLocker(context);
        } else if (instance.context == null && context != null) {
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    /**
     * Registers the power and battery receivers once. Screen on/off reach the engine through the
     * app's own screen receivers (LockerController's, UpdateService's applyConfig).
     */
    public static void init(Context context) {
        BatteryLocker locker = getInstance(context);
        if (locker.registered || locker.context == null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        Intent sticky = locker.context.registerReceiver(locker.receiver, filter);
        if (sticky != null) {
            locker.batteryMonitor.batteryInfo.update(sticky);
        }
        locker.registered = true;
    }

    /** Sends the current battery state to the lock screen that has just been built. */
    public static void start(Context context) {
        BatteryLocker locker = getInstance(context);
        locker.readStickyBattery();
        BatteryInfo info = locker.batteryMonitor.batteryInfo;
        locker.eventBus.post(new BusEvent(3000003, info));
        locker.eventBus.post(new BusEvent(info.isCharging() ? 3000001 : 3000002, info));
        if (info.isCharging()) {
            locker.eventBus.post(new BusEvent(3000019, info));
        }
    }

    /** Applies the lock-screen settings after a screen change: shows the locker if it is due. */
    public static void applyConfig(LockerPrefs config) {
        BatteryLocker locker = instance;
        if (locker != null && config != null && config.isEnabled()) {
            locker.showIfCharging();
        }
    }

    public void setEnabled(boolean showing) {
        this.showing = showing;
    }

    /** A screen on/off broadcast received elsewhere (the main screen's receiver). */
    public void onScreenEvent(Intent intent) {
        onSystemEvent(intent);
    }

    void onSystemEvent(Intent intent) {
        String action = intent.getAction();
        BatteryInfo info = batteryMonitor.batteryInfo;
        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            boolean wasCharging = info.isCharging();
            info.update(intent);
            eventBus.post(new BusEvent(3000003, info));
            if (wasCharging != info.isCharging()) {
                eventBus.post(new BusEvent(info.isCharging() ? 3000001 : 3000002, info));
            }
        } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
            readStickyBattery();
            eventBus.post(new BusEvent(3000019, info));
            showIfCharging();
        } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
            readStickyBattery();
            eventBus.post(new BusEvent(3000020, info));
            eventBus.post(new BusEvent(3000002, info));
        } else if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_SCREEN_OFF.equals(action)) {
            if (showing) {
                if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    eventBus.post(new BusEvent(3000023, info));
                    eventBus.post(new BusEvent(3000021, info));
                }
            } else {
                showIfCharging();
            }
        }
    }

    /** Opens the lock screen when enabled, charging, not already shown and no call is going on. */
    public void showIfCharging() {
        if (context == null || showing || !LockerPrefs.getInstance(context).isEnabled()) {
            return;
        }
        readStickyBattery();
        if (!batteryMonitor.batteryInfo.isCharging() && batteryMonitor.batteryInfo.plugType == 0) {
            return;
        }
        if (ChargingCoreService.suppressed) {
            if (inCall()) {
                return;
            }
            ChargingCoreService.suppressed = false;
        }
        DismissActivity.launch(context);
    }

    private boolean inCall() {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
        } catch (Exception e) {
            return false;
        }
    }

    private void readStickyBattery() {
        if (context == null) {
            return;
        }
        try {
            Intent sticky = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (sticky != null) {
                batteryMonitor.batteryInfo.update(sticky);
            }
        } catch (Exception ignored) {
        }
    }

    /** Holds the battery state shared by the engine and the lock screen. */
    public static final class BatteryMonitor {
        public final BatteryInfo batteryInfo = new BatteryInfo();
    }
}
