/*
 * Runs the TCP server that peers connect to, binding to the first free port of a fixed list. Each
 * connection is admitted or refused according to DeviceRoomManager. Admitted sockets become
 * SocketClient instances stored in connections under their remote address; refused ones get a
 * BusyMessage with the room's retry count and are closed. An admitted peer can also make this
 * device the room host when a hotspot is active. Setting state to 2 stops the loop once the next
 * accept returns.
 */
package com.belvoto.transfer.network;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.belvoto.transfer.TheApplication;
import com.belvoto.transfer.message.BusyMessage;
import com.belvoto.transfer.utils.DeviceRoomManager;
import com.belvoto.transfer.utils.HotspotUtil;
import com.belvoto.transfer.utils.MessageBus;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;

public class TcpServerThread extends NamedThread {
    private String threadName = TcpServerThread.class.getSimpleName();

    private static final int[] PORTS = {11524, 11525, 11526};
    /**
     * Returns the port after curPort in PORTS, or -1 when curPort is the last one. nextPort(-1) is
     * 11524, nextPort(11524) is 11525 and nextPort(11526) is -1. A value not in the list, such as
     * 8080, starts over at 11524.
     */
    public static int nextPort(int curPort){
        final int startIndex = 0;
        final int length = PORTS.length;
        int port = PORTS[startIndex];
        if (curPort <= 0) {
            return port;
        }
        for (int i = startIndex; i < length; i++) {
            if (PORTS[i] == curPort) {
                if (i < length-1) {
                    return PORTS[(i+1)%length];
                }
                return -1;
            }
        }
        return port;
    }

    public ConcurrentHashMap<String, SocketClient> connections = new ConcurrentHashMap<>();
    public int state = 0;
    public ServerSocket serverSocket;
    public TcpServerThread(){
        setName(threadName);
    }

    @Override
    public void run() {


        this.state = 1;
        WifiManager wifiManager = (WifiManager)TheApplication.instance.getSystemService(Context.WIFI_SERVICE);
        int port = nextPort(-1);
        // Binding moves along the list only on "already in use" errors. When every port is taken,
        // or any other error occurs, code 17 is posted to MessageBus and the thread returns
        // without entering the accept loop.
        while (true) {
            try {
                this.serverSocket = new ServerSocket(port);
                break;
            } catch (IOException e) {
                String error = e.getMessage();
                if (!TextUtils.isEmpty(error) && error.contains("already in use")) {
                    port = nextPort(port);
                    if (port != -1) {
                        continue;
                    }
                }
                MessageBus.send(17, null);
                return;
            }
        }

        DeviceRoomManager roomManager = DeviceRoomManager.getInstance();
        try {
            ServerSocket s = this.serverSocket;
            while(this.state != 2 && !isInterrupted()) {
                Socket r = s.accept();
                if (this.state == 2) {
                    r.close();
                    break;
                }
                // A discoverable room accepts anyone. Otherwise, only a peer that already has a
                // connection in the room manager can still be accepted, through the IP comparison
                // below.
                boolean canBeHost = roomManager.discoverable;
                SocketClient client = new SocketClient(r);
                if (!canBeHost) {
                    InetAddress remoteAddress = r.getInetAddress();
                    if (remoteAddress != null && roomManager.getConnectionByAddress(remoteAddress.getHostAddress()) != null) {
                        String hostAddress = r.getInetAddress().getHostAddress();
                        WifiInfo connectionInfo = ((WifiManager) TheApplication.instance.getSystemService(Context.WIFI_SERVICE))
                                .getConnectionInfo();
                        String localIp;
                        if (connectionInfo == null) {
                            localIp = null;
                        } else {
                            int ipAddress = connectionInfo.getIpAddress();
                            // getIpAddress holds the first octet in the low byte, so the shifts
                            // read bytes from low to high to build the dotted text.
                            localIp = (ipAddress & 0xff) + "." + (ipAddress >> 8 & 0xff) + "." + (ipAddress >> 16 & 0xff)
                                    + "." + (ipAddress >> 24 & 0xff);
                        }
                        // 已有连接的设备：本机IP（按字符串比较）大于对方时接受连接
                        if (!TextUtils.isEmpty(hostAddress) && !TextUtils.isEmpty(localIp) && localIp.compareTo(hostAddress) > 0) {
                            canBeHost = true;
                        }
                    }
                }
                if (canBeHost) {
                    // Becoming host here needs an active hotspot. A host client starts and
                    // immediately sends this device's details, while a non-host client starts with
                    // announced cleared.
                    if (!roomManager.isHost && HotspotUtil.isHotspotActive(wifiManager)) {
                        roomManager.isHost = true;
                    }
                    if (roomManager.isHost) {
                        client.start();
                        client.sendLocalDevice();
                    } else {
                        client.announced = false;
                        client.start();
                    }
                    this.connections.put(String.valueOf(r.getRemoteSocketAddress()), client);
                    continue;
                }
                // A refused peer is told the current retry count before its socket is closed.
                int retryCount = roomManager.retryCount;
                client.send(new BusyMessage(retryCount));
                client.close();
            }
        } catch (IOException e) {
            // ignore
        }

        this.state = 0;
    }
}
