/*
 * Opens an outgoing TCP connection to one device and then writes queued messages to it on this
 * thread. run resolves the host from the device address, tries ports in the order
 * TcpServerThread.nextPort yields them, and wraps the first socket that connects in a
 * SocketClient. Other threads feed the public outgoing queue; run blocks on it and passes each
 * message to the client's writeMessage until stopped is set or the thread is interrupted. If no
 * port connects, the failure is reported, queued file items are flagged through drainQueue and the
 * thread ends with stopped set.
 */
package com.belvoto.transfer.network;

import android.text.TextUtils;

import com.belvoto.transfer.model.TransProgressItem;
import com.belvoto.transfer.message.Device;
import com.belvoto.transfer.message.FileTransferItem;
import com.belvoto.transfer.message.Message2;
import com.belvoto.transfer.message.SendFinishMessage;
import com.belvoto.transfer.message.TranslateFinishMessage;
import com.belvoto.transfer.utils.CommonUtils;
import com.belvoto.transfer.utils.DeviceRoomManager;
import com.belvoto.transfer.utils.MessageBus;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

public class ConnectThread extends Thread {
    private static final String TAG = ConnectThread.class.getSimpleName();
    public LinkedBlockingQueue<Message2> outgoing = new LinkedBlockingQueue<>();
    public boolean stopped;
    public SocketClient client;

    private Device device;

    public ConnectThread(Device device) {
        this.device = device;
    }

    /**
     * Empties the queue without sending anything, setting selected on the task of each
     * FileTransferItem that has one, and posts bus event 14 once, only if at least one task was
     * flagged.
     */
    private void drainQueue() {
        boolean dirty = false;
        while (!outgoing.isEmpty()) {
            final Message2 message = outgoing.poll();
            if (message instanceof FileTransferItem) {
                final TransProgressItem task = ((FileTransferItem) message).task;
                if (task != null) {
                    task.selected = true;
                    dirty = true;
                }
            }
        }
        if (dirty) {
            MessageBus.send(14, device);
        }
    }

    @Override
    public void run() {
        String host = CommonUtils.getHost(device.address);
        if (TextUtils.isEmpty(host)) {
            return;
        }
        // Passing -1 yields the first port to try; each failed connect passes the last port back,
        // and a result of zero or less ends the search.
        int port = TcpServerThread.nextPort(-1);
        while (true) {
            try {
                Socket sk = new Socket(InetAddress.getByName(host), port);
                client = new SocketClient(sk);
                client.device = device;
                client.announced = false;
                break;

            } catch (IOException e) {
                port = TcpServerThread.nextPort(port);
                if (port > 0) {
                    continue;
                } else {
                    DeviceRoomManager.getInstance().onConnectFailed(device);
                    drainQueue();
                    stopped = true;
                    return;
                }
            }
        }

        while ((!stopped) && (!isInterrupted())) {
            Message2 message;
            try {
                message = outgoing.take();
                if (message == null) {
                    continue;
                }
            } catch (InterruptedException e) {
                // An interrupt while waiting ends the loop only when stopped is already set;
                // otherwise the take is retried.
                if (!stopped) {
                    continue;
                }
                return;
            }

            // FileTransferItems that are not local are not written; a SendFinishMessage among them
            // still posts event 19.
            if (message instanceof FileTransferItem && !((FileTransferItem) message).isLocal()) {
                if (message instanceof SendFinishMessage) {
                    MessageBus.send(19, message);
                }
                continue;
            }

            client.writeMessage(message);

            if ((message instanceof TranslateFinishMessage)) {
                MessageBus.send(19, message);
            }
        }
    }
}
