package com.belvoto.transfer;

import com.belvoto.transfer.message.TextMessage;

/**
 * Runnable that hands the captured text message to handleTextMessage when it runs.
 */
final class MainActivity$22 implements Runnable {
    final MainActivity activity;
    final TextMessage message;

    MainActivity$22(MainActivity mainActivity, TextMessage textMessage) {
        this.activity = mainActivity;
        this.message = textMessage;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.activity.handleTextMessage(this.message);
    }
}
