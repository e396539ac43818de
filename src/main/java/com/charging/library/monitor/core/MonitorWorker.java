package com.charging.library.monitor.core;

import android.os.Handler;

/**
 * The charge monitor's worker: its handler and the callbacks the lock screen clears on close.
 */
public final class MonitorWorker {
    public Handler handler;
    public Runnable callback;
    public Object listener;
}
