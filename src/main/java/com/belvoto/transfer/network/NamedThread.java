/*
 * Daemon thread named after its runtime class plus the uptime in milliseconds at construction.
 */
package com.belvoto.transfer.network;

import android.os.SystemClock;

public class NamedThread extends Thread {
    public NamedThread() {
        this.setName(this.getClass().getName() + "-" + SystemClock.uptimeMillis());
        this.setDaemon(true);
    }
}
