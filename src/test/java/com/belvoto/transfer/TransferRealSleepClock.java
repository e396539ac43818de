package com.belvoto.transfer;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Test host side only: SystemClock.sleep really sleeps (Robolectric's only moves the fake clock,
 * which would make the room's heartbeat loop spin). An interrupt ends the sleep and stays set.
 */
@Implements(SystemClock.class)
public class TransferRealSleepClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
