/*
 * Defines the hooks a page-hosting view uses to report window close, page titles and lottery pages
 * to its host, and to let the host cancel a toast or a URL load before it happens.
 */
package com.belvoto.transfer.widget.webview;

import java.util.List;

public interface BrowserCallback {
    void onCloseWindow();

    void onTitleReceived(String title);

    void onLotteryPage(List<String> pathList);

    /**
     * @param toastMsg
     *            toast message
     * @return whether should cancel this toast
     */
    boolean interceptToast(String toastMsg);

    /**
     * @param url
     * @return whether should cancel this url
     */
    boolean interceptUrl(String url);

    /**
     * No-op base for hosts that override only some hooks; both intercept methods return false, so
     * toasts show and URLs load.
     */
    public static class BrowserCallbackAdapter implements BrowserCallback {

        @Override
        public void onTitleReceived(String title) {
        }
        
        @Override
        public void onLotteryPage(List<String> list) {
        }

        @Override
        public boolean interceptToast(String toastMsg) {
            return false;
        }

        @Override
        public void onCloseWindow() {
        }

        @Override
        public boolean interceptUrl(String url) {
            return false;
        }
    }
}
