/*
 * Runnable that hands the captured text message to activity.handleTextMessage, so the handling
 * runs on whichever thread or handler runs this task.
 */
package com.belvoto.transfer;

import com.belvoto.transfer.message.TextMessage;

final class RoomTextMessageTask implements Runnable {
    final MainActivity activity;
    final TextMessage message;

    RoomTextMessageTask(MainActivity mainActivity, TextMessage textMessage) {
        this.activity = mainActivity;
        this.message = textMessage;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.activity.handleTextMessage(this.message);
    }
}
