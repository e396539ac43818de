/*
 * Loads the stored UpdateInfo on a DaemonThread, calls UpdateInfo.clear2 when it loaded but
 * isUpdate() is false, then sends the result, possibly null, through MessageBus with code 23.
 */
package com.belvoto.transfer.utils;

import com.belvoto.transfer.TheApplication;
import com.belvoto.transfer.net.UpdateInfo;
import com.belvoto.transfer.network.DaemonThread;

public class SyncHelper {

    private static final String TAG = SyncHelper.class.getSimpleName();

    public static void startSyncTask() {
        new DaemonThread() {
            public final void run() {
                UpdateInfo info = UpdateInfo.load(TheApplication.instance);
                if (info != null && !info.isUpdate()) {
                    UpdateInfo.clear2(TheApplication.instance);
                }
                MessageBus.send(23, info);
            }
        }.start();
    }
}
