/*
 * Carries text-level messages over one TCP socket, either accepted by a server or opened here to a
 * Device's text channel port. run() connects if needed, announces the channel to MessageBus with
 * code 25, then reads messages, each starting with a 4-byte magic check. TextMessage instances are
 * posted with code 24, and RequestApkMessage instances become an ACTION_REQUEST_SHARE_APP local
 * broadcast. A read failure that close() did not cause posts code 26 with the device and closes
 * the channel.
 */
package com.belvoto.transfer.network;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.belvoto.transfer.TheApplication;
import com.belvoto.transfer.message.Device;
import com.belvoto.transfer.message.Message2;
import com.belvoto.transfer.message.RequestApkMessage;
import com.belvoto.transfer.message.TextMessage;
import com.belvoto.transfer.utils.ActionHandler;
import com.belvoto.transfer.utils.MessageBus;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TextChannel extends NamedThread {
    private static final String TAG = TextChannel.class.getSimpleName();
    // 用于客户端方式连接
    private String remoteAddress;
    private int remotePort;
    private Device device;
    private ActionHandler mCallback;

    private Socket socket;
    /**
     * volatile because close() sets it from another thread while run() polls it.
     */
    private volatile boolean quit = false;
    private InputStream inputStream;
    public OutputStream outputStream;
    public String hostAddress;
    public ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Server-side constructor. A constructor cannot return a status, so okArray[0] tells the
     * caller whether both streams were obtained; ChannelServer starts the thread only when it is
     * true.
     */
    public TextChannel(Socket s, boolean[] okArray) {
        socket = s;
        try {
            inputStream = this.socket.getInputStream();
            outputStream = this.socket.getOutputStream();
            okArray[0] = true;
        } catch (IOException e) {
            okArray[0] = false;
        }
    }
    public TextChannel(Device device, ActionHandler callback) {
        this.device = device;
        String address = device.address;
        int i = address.indexOf('/');
        int j = address.indexOf(':');
        if ((i == 0) && (j != -1)) {
            this.remoteAddress = address.substring(i+1, j);
        } else {
            this.remoteAddress = address;
        }
        this.remotePort = device.textChannelPort;
        mCallback = callback;
    }

    @Override
    public void run() {
        setName(TAG);
        // Only the client-side constructor leaves socket null, so only that path connects here.
        // onStart or onStop reports the outcome, and a failed connect ends the thread before
        // anything is posted.
        if (socket == null) {
            try {
                socket = new Socket(this.remoteAddress, this.remotePort);
                inputStream = this.socket.getInputStream();
                outputStream = this.socket.getOutputStream();
                if (mCallback != null) {
                    mCallback.onStart();
                }
            } catch (IOException e) {
                if (mCallback != null) {
                    mCallback.onStop();
                }
                return;
            }
        }
        hostAddress = socket.getRemoteSocketAddress().toString();
        MessageBus.send(25, this);
        byte[] first = new byte[4];

        Intent request = null;

        try {
            while (!quit && !isInterrupted()) {
                // read may return fewer than 4 bytes, and status carries that count into hasMagic.
                // Data without the magic leaves message null, so it is skipped and the loop reads
                // again.
                int status = inputStream.read(first);
                if (status == -1) {
                    throw new EOFException();
                }
                Message2 message = null;
                if (Message2.hasMagic(first, status)) {
                    message = Message2.read(inputStream, socket, device);
                }
                if (message instanceof TextMessage) {
                    TextMessage textMessage = (TextMessage)message;
                    textMessage.address = hostAddress;
                    MessageBus.send(24, message);
                } else if (message instanceof RequestApkMessage) {
                    request = new Intent("ACTION_REQUEST_SHARE_APP");
                    RequestApkMessage rm = (RequestApkMessage) message;
                    // A channel accepted by the server has no device, so it adopts the sender of
                    // the first such request. The device address is refreshed to the socket's
                    // remote address either way.
                    if (rm.fromDevice != null && this.device == null) {
                        this.device = rm.fromDevice;
                    }
                    if (device != null) {
                        device.address = this.socket.getRemoteSocketAddress().toString();
                    }
                    request.putExtra("device", this.device);
                    request.putExtra("from", rm.fromDevice);
                    request.putExtra("to", rm.toDevice);
                    request.putExtra("type", rm.type);
                    // The package list is attached only for type 3, and only when it is not empty.
                    if (rm.type == 3 && rm.requestPackageNames.size() > 0) {
                        request.putExtra("data", rm.requestPackageNames);
                    }
                    LocalBroadcastManager.getInstance(TheApplication.instance).sendBroadcast(request);
                }
            }
        } catch(IOException e0) {
            // When quit is set, the failure came from close(), so nothing is reported and close()
            // is not called again.
            if (!quit) {
                MessageBus.send(26, device);
            }
        } finally {
            if (!quit) {
                close();
            }
        }
    }

    @Override
    public String toString() {
        return "TextChannel{" +
                "remoteAddress='" + remoteAddress + '\'' +
                ", remotePort=" + remotePort +
                ", mCallback=" + mCallback +
                ", socket=" + socket +
                ", inputStream=" + inputStream +
                ", outputStream=" + outputStream +
                ", quit=" + quit +
                ", device=" + device +
                ", hostAddress='" + hostAddress + '\'' +
                '}';
    }

    /**
     * Input and output are shut down before the streams and socket are closed, and any IOException
     * is ignored. The finally still closes the socket and nulls it, so a second call skips the
     * work. The executor is shut down here too, so it accepts no new tasks.
     */
    public synchronized void close() {
        quit = true;
        executor.shutdown();
        if (socket != null) {
            try {
                socket.shutdownInput();
                socket.shutdownOutput();
                inputStream.close();
                outputStream.close();
            } catch (IOException e) {

            } finally {
                try {
                    socket.close();
                    socket = null;
                } catch (IOException e) {

                }
            }
        }
    }
}
