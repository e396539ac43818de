/*
 * Receives short datagrams on port 16542 and acts on them only while this device is the room host.
 * Each one is parsed as address^status, and a Device built from the two parts is posted to
 * MessageBus with code 20. run() blocks in receive until shutdown() sets the stop flag and closes
 * the socket, which makes receive throw and ends the loop.
 */
package com.belvoto.transfer.network;

import com.belvoto.transfer.message.Device;
import com.belvoto.transfer.utils.DeviceRoomManager;
import com.belvoto.transfer.utils.MessageBus;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.MulticastSocket;

/**
 * 接收组播线程。该类实例的run()方法会一直进行阻塞，仅在本机为房主时处理
 * packet内容:
 * <code>
 * |<--- address --->|'^'|状态
 * </code>
 * 第一项为地址，第二项为一位数字的状态值
 * */
public final class MulticastReceiver extends DaemonThread {
    private boolean running = false;
    private final MulticastSocket socket;

    public MulticastReceiver() throws IOException {
        this.socket = new MulticastSocket(16542);
    }

    public final void shutdown() {
        running = true;
        socket.close();
    }

    @Override
    public final void run() {
        try {
            final byte[] buffer = new byte[100];
            final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

            while (!running) {
                // The length is reset before each receive, since the previous packet's length
                // would otherwise cap this one. Datagrams over 100 bytes are cut to the buffer.
                packet.setLength(buffer.length);
                socket.receive(packet);
                final String content = new String(packet.getData(), packet.getOffset(), packet.getLength());
                final DeviceRoomManager roomManager = DeviceRoomManager.getInstance();
                if (!roomManager.isHost) {
                    continue;
                }
                final int k = content.lastIndexOf('^');
                if (k > 0 && k + 1 < content.length()) {
                    final String address = content.substring(0, k);
                    final int status = content.charAt(k+1) - '0';
                    MessageBus.send(20, new Device(address, status));
                }
            }
        } catch (IOException e) {
            // ignore
        }
    }
}
