package com.belvoto.transfer.network;

public class DaemonThread extends Thread {
    public DaemonThread() {
        setDaemon(true);
        // The new thread, not the one running this constructor, runs at background priority:
        // Android runs Java priority 4 at Process.THREAD_PRIORITY_BACKGROUND.
        setPriority(Thread.NORM_PRIORITY - 1);
    }
}
