// Stand-in for the maker's app-exit ad module (org.enceladus.appexit.manager.AppExitManager): keeps the host's
// callback; the module shows nothing in this build.
package org.enceladus.appexit.manager;

import android.content.Context;

public final class AppExitManager {
    static Context context;
    static AppExitCallback callback;

    private AppExitManager() {
    }

    public static void init(Context appContext) {
        context = appContext;
    }

    public static void setCallback(AppExitCallback cb) {
        callback = cb;
    }
}
