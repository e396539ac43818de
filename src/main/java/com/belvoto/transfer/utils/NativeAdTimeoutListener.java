/*
 * Adds a timeout to a native ads batch request. startTimeout schedules message 1 after the
 * configured request timeout. Load or error callbacks cancel it, and if it fires first, onMessage
 * reports NETWORK_ERROR through onAdError.
 */
package com.belvoto.transfer.utils;

import android.content.Context;
import android.os.Message;

import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdsManager;

import common.ads.AdsConfig;

public class NativeAdTimeoutListener implements NativeAdsManager.Listener, SafeHandler.MessageCallback {

    private SafeHandler handler = new SafeHandler(this);

    public final void startTimeout(Context context) {
        // Cancels any earlier timeout, so repeated starts keep only the latest one.
        handler.removeMessages(1);
        long timeout = AdsConfig.getInstance(context).getRequestOutTime();
        // A timeout of zero or less disables the timeout entirely.
        if (timeout > 0) {
            handler.sendEmptyMessageDelayed(1, timeout);
        }
    }

    @Override
    public void onAdsLoaded() {
        handler.removeMessages(1);
    }

    @Override
    public void onAdError(AdError adError) {
        handler.removeMessages(1);
    }

    @Override
    public final void onMessage(Message msg) {
        if (msg.what == 1) {
            onAdError(AdError.NETWORK_ERROR);
        }
    }
}
