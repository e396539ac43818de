package org.galvalor.sdk.batterylocker.controller;

import android.content.Context;
import android.os.SystemClock;
import android.widget.TextView;

import com.charging.library.monitor.core.ChargeMonitor;

/**
 * Estimates the time left to full charge (or to empty) from how fast the level has moved since
 * charging started or stopped, and reports it to the listener.
 */
public final class BatteryLockerHandler {
    public Context context;
    public Listener listener;
    public int level;
    public int status;
    public int plugType;
    public TextView levelView;
    public TextView timeView;
    public int lastChargingLevel = -1;
    public int lastDischargingLevel = -1;
    public ChargeMonitor controller;

    private boolean charging;
    private long startTime;
    private int startLevel = -1;

    public BatteryLockerHandler(Context context) {
        this.context = context;
    }

    public void startCharging() {
        if (!charging) {
            charging = true;
            startTime = SystemClock.elapsedRealtime();
            startLevel = level;
        }
    }

    public void stopCharging() {
        if (charging || startLevel < 0) {
            charging = false;
            startTime = SystemClock.elapsedRealtime();
            startLevel = level;
        }
    }

    public void updateChargingLevel(int newLevel) {
        level = newLevel;
        if (levelView != null) {
            levelView.setText(newLevel + "%");
        }
        long left = estimate(newLevel - startLevel, 100 - newLevel);
        if (timeView != null && left >= 0) {
            timeView.setText(String.valueOf(left / 60000L));
        }
        if (listener != null) {
            listener.onChargingTimeChanged(left);
        }
    }

    public void updateDischargingLevel(int newLevel) {
        level = newLevel;
        if (levelView != null) {
            levelView.setText(newLevel + "%");
        }
        long left = estimate(startLevel - newLevel, newLevel);
        if (timeView != null && left >= 0) {
            timeView.setText(String.valueOf(left / 60000L));
        }
        if (listener != null) {
            listener.onDischargingTimeChanged(left);
        }
    }

    public void refresh() {
        if (charging) {
            updateChargingLevel(level);
        } else {
            updateDischargingLevel(level);
        }
    }

    /** Milliseconds for the remaining percents at the rate seen so far; -1 while no percent has moved. */
    private long estimate(int moved, int remaining) {
        if (startLevel < 0 || moved <= 0) {
            return -1L;
        }
        long elapsed = SystemClock.elapsedRealtime() - startTime;
        return elapsed / moved * remaining;
    }

    public interface Listener {
        void onChargingTimeChanged(long time);

        void onDischargingTimeChanged(long time);
    }
}
