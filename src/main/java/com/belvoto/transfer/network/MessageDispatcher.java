/*
 * Drains a queue of outgoing messages on its own thread and writes each one to the SocketClient it
 * carries, if any. File-transfer items that are not local are never sent; of those, only
 * SendFinishMessage instances are passed on, posted to MessageBus with code 19.
 * TranslateFinishMessage instances are also posted with code 19, after their send attempt.
 */
package com.belvoto.transfer.network;

import com.belvoto.transfer.message.FileTransferItem;
import com.belvoto.transfer.message.Message2;
import com.belvoto.transfer.message.SendFinishMessage;
import com.belvoto.transfer.message.TranslateFinishMessage;
import com.belvoto.transfer.utils.MessageBus;

import java.util.concurrent.BlockingQueue;

public class MessageDispatcher extends Thread {
    private static final String TAG = MessageDispatcher.class.getSimpleName();
    private BlockingQueue<Message2> queue;
    public boolean quit;

    public MessageDispatcher(BlockingQueue<Message2> queue) {
        setName(MessageDispatcher.class.getSimpleName());
        this.queue = queue;
    }

    @Override
    public void run() {
        while (true) {
            Message2 message = null;
            try {
                // take() blocks until an item arrives. An interrupt ends the thread only when quit
                // is already true, so quit must be set before interrupting; otherwise the loop
                // just waits again.
                message = queue.take();
                if (message == null) {
                    continue;
                }
            } catch (InterruptedException e) {
                if (quit) {
                    return;
                }
                continue;
            }

            if (message instanceof FileTransferItem) {
                boolean isLocal = ((FileTransferItem)message).isLocal();
                if (!isLocal) {
                    if (message instanceof SendFinishMessage) {
                        MessageBus.send(19, message);
                    }
                    continue;
                }
            }

            SocketClient connection = message.getConnection();
            if (connection != null) {
                try {
                    // Send failures are swallowed, so a broken connection loses that message but
                    // keeps the dispatcher running.
                    connection.send(message);
                } catch (Exception e) {
                    // ignore
                }
            }
            if (message instanceof TranslateFinishMessage) {
                MessageBus.send(19, message);
            }
        }
    }
}
