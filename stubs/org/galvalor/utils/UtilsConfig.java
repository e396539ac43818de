// Stand-in for the maker's module switchboard (org.galvalor.utils.UtilsConfig): the switches TheApplication sets
// for the notification, app-exit, screen-lock and caller-show modules. The modules (and their init, which sets
// appContext) are not in this build, so isInitialized() stays false and the host skips starting them.
package org.galvalor.utils;

import android.content.BroadcastReceiver;
import android.content.Context;

public final class UtilsConfig {
    public static Context appContext;
    public static UtilsConfig instance;

    public String processName;
    public boolean mainProcess;
    public boolean screenReceiverEnabled;
    public boolean notifyEnabled;
    public boolean appExitEnabled;
    public boolean screenLockEnabled;
    public boolean callShowEnabled;
    public BroadcastReceiver screenReceiver;

    private UtilsConfig() {
    }

    public static synchronized UtilsConfig getInstance(Context context) {
        if (instance == null) {
            instance = new UtilsConfig();
        }
        return instance;
    }

    public static boolean isInitialized() {
        return instance != null && appContext != null;
    }

    public static Context getAppContext() {
        return appContext;
    }
}
