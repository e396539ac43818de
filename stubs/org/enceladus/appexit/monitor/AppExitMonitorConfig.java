// Stand-in for the maker's app-exit module config (org.enceladus.appexit.monitor.AppExitMonitorConfig): nothing
// to reload.
package org.enceladus.appexit.monitor;

import android.content.Context;

public final class AppExitMonitorConfig {
    private AppExitMonitorConfig() {
    }

    public static void reload(Context context) {
    }
}
