/*
 * Static in-process message bus: listeners register for integer message ids, and send wraps the
 * data in a Message and queues it on one shared SafeHandler. When the handler processes a message,
 * it calls every listener registered for that message's what value. The listener table is a static
 * SparseArray read and written by register, unregister and dispatch, with no locking in this
 * class. MessageObj bundles a socket client, a device and a message into one payload.
 */
package com.belvoto.transfer.utils;

import android.os.Message;
import android.util.SparseArray;

import com.belvoto.transfer.message.Device;
import com.belvoto.transfer.message.Message2;
import com.belvoto.transfer.network.SocketClient;

import java.util.ArrayList;

public class MessageBus {

    private static final String TAG = MessageBus.class.getSimpleName();

    /**
     * Maps each message id to its listeners in registration order; a list stays in the table even
     * after it becomes empty.
     */
    private static SparseArray<ArrayList<MessageListener>> listeners = new SparseArray<ArrayList<MessageListener>>();

    private static final SafeHandler handler = new SafeHandler(new SafeHandler.MessageCallback() {
        @Override
        public void onMessage(Message msg) {
            ArrayList<MessageListener> list = listeners.get(msg.what);
            if (list != null && list.size() > 0) {
                for (MessageListener listener : list) {
                    listener.onMessage(msg);
                }
            }
        }
    });

    /**
     * The body is empty, but calling it still triggers class initialization, which creates the
     * static handler.
     */
    public static void init() {
    }

    /**
     * Appends with no duplicate check, so a listener registered twice for one id receives each of
     * that id's messages twice.
     */
    public static void register(int[] messageIds, MessageListener listener) {
        for (int messageId : messageIds) {
            ArrayList<MessageListener> list = listeners.get(messageId);
            if (list == null) {
                list = new ArrayList<MessageListener>();
                listeners.put(messageId, list);
            }
            list.add(listener);
        }
    }

    public static void send(int messageId, Object data) {
        handler.sendMessage(handler.obtainMessage(messageId, data));
    }

    /**
     * Removes one occurrence of the listener from each id's list, because ArrayList.remove drops
     * only the first match.
     */
    public static void unregister(MessageListener listener) {
        if (listener != null) {
            int size = listeners.size();
            for (int i = 0; i < size; ++i) {
                listeners.valueAt(i).remove(listener);
            }
        }
    }

    /**
     * Passing null removes every pending message and callback on the bus handler, for all ids.
     */
    public static void clearMessages() {
        handler.removeCallbacksAndMessages(null);
    }

    public interface MessageListener {
        void onMessage(Message msg);
    }

    public static final class MessageObj {
        public SocketClient clientSocket;
        public Device device;
        public Message2 message;

        public MessageObj(SocketClient clientSocket, Device device, Message2 message) {
            this.clientSocket = clientSocket;
            this.device = device;
            this.message = message;
        }

        @Override
        public String toString() {
            return "MessageObj{" +
                    "clientSocket=" + clientSocket +
                    ", device=" + device +
                    ", message=" + message +
                    '}';
        }
    }
}
