// Stand-in for the maker's notification-ads module config (org.mimas.notify.NotifyAdsConfig): nothing to reload.
package org.mimas.notify;

import android.content.Context;

public final class NotifyAdsConfig {
    private NotifyAdsConfig() {
    }

    public static void reload(Context context) {
    }
}
