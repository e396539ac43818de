// Stand-in for the maker's module callback holder (org.galvalor.utils.UtilsCallbacks): the host's listeners for
// the notification, app-exit and caller-show modules.
package org.galvalor.utils;

import org.enceladus.appexit.manager.AppExitCallback;
import org.enceladus.callshow.CallShow;
import org.mimas.notify.NotifyManager;

public final class UtilsCallbacks {
    private static final UtilsCallbacks INSTANCE = new UtilsCallbacks();

    public NotifyManager.Listener notifyCallback;
    public AppExitCallback appExitCallback;
    public CallShow.StatisticLogger callShowLogger;

    private UtilsCallbacks() {
    }

    public static UtilsCallbacks getInstance() {
        return INSTANCE;
    }
}
