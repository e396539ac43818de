/*
 * Runs a TCP server on a system-chosen port and opens a TextChannel for each accepted connection.
 * run() binds, reports the port through the callback, then accepts until shutdown() sets state 2
 * and closes the server socket. shutdown() also closes and forgets every open channel. state is 0
 * when idle, 1 while running and 2 while shutting down.
 */
package com.belvoto.transfer.network;

import android.text.TextUtils;

import com.belvoto.transfer.utils.BaseCallback;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;

public class ChannelServer extends NamedThread{
    private String TAG = ChannelServer.class.getSimpleName();
    private ServerSocket serverSocket;
    private ConcurrentHashMap<String, TextChannel> channels = new ConcurrentHashMap<>();
    private int state = 0;
    private BaseCallback callback;

    public ChannelServer(BaseCallback callback){
        this.callback = callback;
    }
    @Override
    public void run() {
        setName(TAG);
        this.state = 1;
        int count = 1;
        try {
            for (;; count += 1) {
                try {
                    // Port 0 lets the system pick a free port, which the caller learns only
                    // through onEvent. A bind error is retried only when its message contains
                    // "already in use", up to 10 attempts; any other error ends the thread with
                    // state 0.
                    this.serverSocket = new ServerSocket(0);
                    if (callback != null) {
                        callback.onEvent(serverSocket.getLocalPort());
                    }
                    break;
                } catch (IOException e) {
                    String error = e.getMessage();
                    if (count >= 10 || TextUtils.isEmpty(error) || !error.contains("already in use")) {
                        this.state = 0;
                        return;
                    }
                }
            }
            ServerSocket s = this.serverSocket;
            while (this.state != 2 && !isInterrupted()) {
                // accept() blocks until a peer connects. When shutdown() closes the socket, accept
                // throws and the loop ends; the state check below drops a connection accepted
                // after shutdown began.
                Socket r = s.accept();
                if (this.state == 2) {
                    r.close();
                    break;
                }
                // TextChannel reports through okSignal[0] whether it obtained both streams, and
                // the channel is started only then. Channels are keyed by the remote address text,
                // so a later connection with the same key replaces the stored one.
                boolean[] okSignal = new boolean[1];
                TextChannel channel = new TextChannel(r,okSignal);
                if (okSignal[0]) {
                    channel.start();
                }
                channels.put(String.valueOf(r.getRemoteSocketAddress()), channel);
            }
        } catch (IOException e1) {
            // ignore
        }

        this.state = 0;
    }
    /**
     * state is set to 2 before closing, so run() treats the resulting accept failure as a
     * shutdown. The finally clears channels even if closing the socket throws.
     */
    public final void shutdown() {
        this.state = 2;
        try {
            if (serverSocket != null) {
                serverSocket.close();
                interrupt();
                for (TextChannel channel : channels.values()) {
                    channel.close();
                }
                channels.clear();
                serverSocket = null;
            }
        } catch (IOException e) {

        } finally {
            channels.clear();
        }
    }
}
