package com.charging.library.monitor.core;

/**
 * Holder of the charge monitor's worker; the lock screen only clears it when it closes.
 */
public final class ChargeMonitor {
    public MonitorWorker worker;
}
