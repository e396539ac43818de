package org.galvalor.sdk.batterylocker.model;

import android.content.Intent;
import android.os.BatteryManager;

/**
 * The last battery state read from ACTION_BATTERY_CHANGED.
 */
public final class BatteryInfo {
    public int level;
    public int status;
    public int plugType;
    public long timeLeft = -1L;

    /** Charging or full counts as charging, the same as the presenter's reading of the sticky intent. */
    public boolean isCharging() {
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    /** Copies level (scaled to percent), status and plug type from a battery broadcast. */
    public void update(Intent intent) {
        int rawLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        level = (rawLevel >= 0 && scale > 0) ? rawLevel * 100 / scale : rawLevel;
        status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
        plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
    }
}
