// Stand-in for the maker's notification-ads module (org.mimas.notify.NotifyManager): only its listener type is
// named; the module itself is not in this build.
package org.mimas.notify;

public final class NotifyManager {
    private NotifyManager() {
    }

    public interface Listener {
        void onShown();

        void onClicked();

        void onClosed();

        void onCleaned();

        void onSettingShown();

        void onSettingClicked();
    }
}
