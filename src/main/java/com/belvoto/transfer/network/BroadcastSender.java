/*
 * Sends one text message as a UDP broadcast to the current Wi-Fi subnet and repeats it at a fixed
 * interval. The short constructor targets port 16501 and sends 50 times, 60 ms apart. The long
 * constructor leaves repeatCount at 0, which means repeating until stopped or interrupted.
 * broadcastAddress() recomputes the target from the DHCP info on every round.
 */
package com.belvoto.transfer.network;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.belvoto.transfer.TheApplication;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 局域网UDP广播发送类，按间隔重复发送消息到子网广播地址
 */
public final class BroadcastSender implements Runnable {
    private String message;
    private int port;
    private int repeatCount = 0;
    private int intervalMillis = 1000;
    private boolean stopped;

    public BroadcastSender(String message, int port, boolean stopped) {
        this.message = message;
        this.port = port;
        this.stopped = stopped;
    }

    public BroadcastSender(String message) {
        this(message, 16501, false);
        repeatCount = 50;
        intervalMillis = 60;
    }

    @Override
    public final void run() {
        int count = 0;
        DatagramPacket datagram;
        DatagramSocket socket = null;
        int remain;
        try {
            // As a do-while, the loop sends the message at least once, opening and closing a fresh
            // socket per send. An interrupt during sleep throws and ends the loop through the
            // catch.
            do {
                socket = new DatagramSocket();
                byte[] content = message.getBytes();
                datagram = new DatagramPacket(content, content.length, broadcastAddress(TheApplication.instance), port);
                socket.setBroadcast(true);
                socket.send(datagram);
                socket.close();
                Thread.sleep(intervalMillis);
                count += 1;
                // remain <= 0 means no limit. With repeatCount 50, the loop stops once count
                // reaches 50.
                remain = repeatCount;
            } while (!stopped && !Thread.currentThread().isInterrupted() && (remain <= 0 || count < remain));
        } catch (Exception e) {
            // ignore
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    private static InetAddress broadcastAddress(Context context) throws UnknownHostException {
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        // Without DHCP info, it falls back to the limited broadcast address 255.255.255.255.
        if (dhcpInfo == null) {
            return InetAddress.getByName("255.255.255.255");
        }
        int mask = dhcpInfo.netmask;
        int broadcast = dhcpInfo.ipAddress & mask | ~mask;
        byte[] bytes = new byte[4];
        for (int i=0; i < 4; i++) {
            bytes[i] = (byte) (255 & broadcast >> i * 8);
        }
        return InetAddress.getByAddress(bytes);
    }
}
