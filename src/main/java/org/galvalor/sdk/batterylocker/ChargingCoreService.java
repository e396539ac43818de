package org.galvalor.sdk.batterylocker;

/**
 * Holds the flag that keeps the lock screen away during a phone call: set by LockerMainView's call
 * listener, cleared when a lock screen is built or the call has ended.
 */
public final class ChargingCoreService {
    public static volatile boolean suppressed;

    private ChargingCoreService() {
    }
}
