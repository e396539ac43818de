/*
 * Sends one message as a single UDP datagram to port 16530, the port MulticastRoomListener
 * receives on. The target address is whatever CommonUtils.getHost returns for the given host.
 * run() overwrites the stored host with that result, so running the same instance again passes the
 * converted value back in. Any failure is swallowed, and the socket is closed in the finally
 * block.
 */
package com.belvoto.transfer.network;

import com.belvoto.transfer.utils.CommonUtils;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

/**
 * 组播发送类，向主机地址发送一次组播消息
 * */
public final class MulticastSender implements Runnable {
    private String message;
    private int port;
    private String host;

    public MulticastSender(String message, String host) {
        this.message = message;
        this.host = host;
        this.port = 16530;
    }

    @Override
    public final void run() {
        MulticastSocket socket = null;
        try {
            this.host = CommonUtils.getHost(this.host);
            socket = new MulticastSocket();
            final byte[] data = this.message.getBytes();
            final DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName(this.host), this.port);
            socket.send(packet);
        } catch (Exception e) {
            // ignore
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }
}
