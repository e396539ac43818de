// Stand-in for the maker's app-exit module callback (org.enceladus.appexit.manager.AppExitCallback).
package org.enceladus.appexit.manager;

import android.content.Context;

public interface AppExitCallback {
    void onStatistic(Context context, int event);
}
