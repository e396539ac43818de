/*
 * A main-thread Handler that passes each message to a MessageCallback; after detach it drops
 * queued messages, refuses new ones and delivers nothing.
 */
package com.belvoto.transfer.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public final class SafeHandler extends Handler {

    MessageCallback listener;

    public interface MessageCallback {

        void onMessage(Message message);
    }

    public SafeHandler(MessageCallback callback) {
        super(Looper.getMainLooper());
        listener = callback;
    }

    public final void handleMessage(Message message) {
        if (listener != null) {
            listener.onMessage(message);
        }
    }

    /**
     * Handler's send and post variants all end up here, so after detach they return false without
     * queuing anything.
     */
    public final boolean sendMessageAtTime(Message msg, long uptimeMillis) {
        if (listener == null) {
            return false;
        }
        return super.sendMessageAtTime(msg, uptimeMillis);
    }

    public final void detach() {
        listener = null;
        removeCallbacksAndMessages(null);
    }
}
