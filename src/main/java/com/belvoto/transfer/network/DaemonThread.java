package com.belvoto.transfer.network;

import android.os.Process;

public class DaemonThread extends Thread {
    public DaemonThread() {
        setDaemon(true);
        // Process.setThreadPriority(int) sets the priority of the thread running this constructor.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
    }
}
