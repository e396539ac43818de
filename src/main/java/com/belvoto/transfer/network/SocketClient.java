/*
 * Keeps one TCP connection to a remote device, reads framed messages from it and dispatches them,
 * and sends messages through a single-thread executor. A client is either given a connected
 * socket, or run connects by itself, to the DHCP server address for a device on another network or
 * else to the device's address, trying ports and retrying up to ten times. Once connected, run
 * registers with DeviceRoomManager, flushes messages queued while unconnected and loops reading a
 * four-byte header and the message behind it. close, send, run and the HeartbeatThread share the
 * volatile state field.
 */
package com.belvoto.transfer.network;

import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.belvoto.transfer.TheApplication;
import com.belvoto.transfer.model.TransProgressItem;
import com.belvoto.transfer.message.Device;
import com.belvoto.transfer.message.FileTransferItem;
import com.belvoto.transfer.message.HeartBeatMessage;
import com.belvoto.transfer.message.Message2;
import com.belvoto.transfer.message.NewDeviceMessage;
import com.belvoto.transfer.message.RequestApkMessage;
import com.belvoto.transfer.message.RoomDevicesMessage;
import com.belvoto.transfer.utils.DeviceRoomManager;
import com.belvoto.transfer.utils.HotspotUtil;
import com.belvoto.transfer.utils.MessageBus;
import com.belvoto.transfer.utils.VersionCheck;
import com.belvoto.transfer.utils.WifiUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SocketClient extends NamedThread {
    /**
     * Messages passed to send before the socket is connected; flushPending resends them in order
     * once run has a connection, then clears the queue.
     */
    private final ConcurrentLinkedQueue<Message2> pendingMessages = new ConcurrentLinkedQueue<>();
    /**
     * When false, a NewDeviceMessage from the peer makes this side answer with its own local
     * device; startHeartbeat does nothing until it is true.
     */
    public boolean announced = true;
    /**
     * The socket connected to the remote device.
     */
    public Socket socket;
    /**
     * Uptime in milliseconds after the last header read, whether or not a message followed; the
     * heartbeat compares it with an 18-second limit.
     */
    private long lastActivityTime;
    private InputStream input;
    private OutputStream output;
    private String name = "ClientSocket";
    private Random random = new Random(System.currentTimeMillis());
    /**
     * DHCP server address as an int in network byte order, the connect target when the device is
     * on another network.
     */
    private int gatewayAddress;
    private InetAddress remoteAddress;
    private boolean started;
    private WifiManager wifiManager;
    /**
     * True only while run is blocked in input.read, so the heartbeat timeout applies only to
     * stalled reads.
     */
    private boolean reading;
    /**
     * When set and the room manager is host, shouldStop tears this client down.
     */
    public boolean autoReconnect = true;
    /**
     * volatile because run, close, queued writes and the heartbeat thread read and write it from
     * different threads.
     */
    private volatile int state = STATE_INIT;
    public boolean connected = false;
    private HeartbeatThread heartbeat;

    /**
     * 设备信息，由其他端传来
     */
    public Device device;

    /**
     * Runs writes one at a time in submission order; close and a failed write shut it down, after
     * which send drops messages.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    public SocketClient(WifiManager wifiManager, Device device) {
        this.wifiManager = wifiManager;
        this.connected = false;
        this.device = device;
    }

    public SocketClient(Device device) {
        this.device = device;
    }

    /**
     * Constructor for an already connected socket.
     */
    public SocketClient(Socket socket) throws IOException {
        // Streams are opened at once and connected is set, so send can write before run begins;
        // autoReconnect is cleared so shouldStop leaves this client alone.
        this.socket = socket;
        this.input = socket.getInputStream();
        this.output = socket.getOutputStream();
        this.connected = true;
        this.autoReconnect = false;
    }

    private static final int STATE_INIT = 0;
    private static final int STATE_RUNNING = 1;
    private static final int STATE_CLOSED = 2;

    @Override
    public void run() {
        byte[] buf;
        int len;
        int timesTried = 0;
        // Reset so that send queues messages until the read loop is ready to flush them.
        connected = false;

        if (device != null) {
            // sendCount is 1 while connecting, 2 once the connection or the device announcement
            // lands, and 0 when the link is lost.
            device.sendCount = 1;
        }
        DeviceRoomManager roomManager = DeviceRoomManager.getInstance();
        if (socket == null) {
            SystemClock.sleep(random.nextInt(1000));
            assert device != null;
            String deviceSsid = device.ssid;

            // Each pass makes one attempt; I/O failures and an unset or loopback gateway count as
            // tries, and after ten the client is unregistered and bus event 13 is posted.
            connectLoop:
            while (true) {
                attempt:
                try {
                    InetAddress addr;
                    // For a device on another network the target is the DHCP server, but the
                    // client ends if there is no connection info, the SSID is empty, or it differs
                    // from the device's and no address is known.
                    if (!device.sameNet && wifiManager != null) {
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        if (wifiInfo == null) {
                            roomManager.removeConnectionsOf(this);
                            MessageBus.send(13, device);
                            return;
                        }
                        String ssid = wifiInfo.getSSID();
                        if (TextUtils.isEmpty(ssid)) {
                            roomManager.removeConnectionsOf(this);
                            MessageBus.send(13, device);
                            return;
                        }
                        // getSSID may return the name wrapped in double quotes, so both the bare
                        // and quoted forms are accepted.
                        if (!TextUtils.equals(ssid, deviceSsid)
                                && !TextUtils.equals(ssid, "\"" + deviceSsid + "\"")
                                && TextUtils.isEmpty(device.address)) {
                            roomManager.removeConnectionsOf(this);
                            MessageBus.send(13, device);
                            return;
                        }
                        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                        if (dhcpInfo != null) {
                            gatewayAddress = dhcpInfo.serverAddress;
                            // No gateway yet, or 127.0.0.1 in network byte order
                            if (gatewayAddress == 0 || gatewayAddress == 0x0100007f) {
                                timesTried++;
                                SystemClock.sleep(1000);
                                // break attempt skips the catch and goes straight to the retry
                                // count check.
                                break attempt;
                            }
                        }
                        addr = WifiUtils.intToInetAddress(gatewayAddress);
                    } else {
                        String addrStr = device.address;
                        if (TextUtils.isEmpty(addrStr)) {
                            roomManager.removeConnectionsOf(this);
                            MessageBus.send(13, device);
                            return;
                        }
                        addr = InetAddress.getByName(addrStr);
                    }
                    // A close from another thread, or a host-side auto-reconnect client, stops
                    // here before any socket is opened.
                    if (state == STATE_CLOSED || shouldStop(roomManager)) {
                        return;
                    }
                    String addrStr = addr.getHostAddress();
                    if (!TextUtils.isEmpty(addrStr) && this != null) {
                        synchronized (roomManager.connectionsByAddress) {
                            roomManager.connectionsByAddress.put(addrStr, this);
                        }
                    }
                    // Only a refused connection, detected by ECONNREFUSED in the exception
                    // message, moves on to the next port; any other error, or running out of
                    // ports, falls to the outer catch as one try.
                    int port = TcpServerThread.nextPort(-1);
                    while (true) {
                        try {
                            socket = new Socket(addr, port);
                        } catch (Exception e) {
                            String eMsg = e.getMessage();
                            if (!TextUtils.isEmpty(eMsg) && eMsg.contains("ECONNREFUSED")) {
                                port = TcpServerThread.nextPort(port);
                                if (port > 0) {
                                    continue;
                                }
                            }
                            throw e;
                        }
                        input = socket.getInputStream();
                        output = socket.getOutputStream();
                        connected = true;
                        // If close ran while connecting, the device is not announced to the room;
                        // the loop still exits and the closed-state check below closes the new
                        // socket.
                        if (state != STATE_CLOSED) {
                            roomManager.addRoomDevice(device);
                            roomManager.putConnection(device, this);
                            MessageBus.send(12, new MessageBus.MessageObj(this, device, null));
                            if (device != null) {
                                device.sendCount = 2;
                            }
                        }
                        break connectLoop;
                    }
                } catch (IOException e) {
                    try {
                        sleep(1000);
                    } catch (InterruptedException ie) {
                    }
                    timesTried++;
                }
                if (timesTried < 10) {
                    continue;
                }
                if (socket != null && timesTried <= 10) {
                    break;
                }
                roomManager.removeConnectionsOf(this);
                MessageBus.send(13, device);
                return;
            }
        }
        Message2 message;
        Socket connectedSocket = socket;
        if (connectedSocket == null) {
            roomManager.removeConnectionsOf(this);
            return;
        }
        remoteAddress = connectedSocket.getInetAddress();

        try {
            connectedSocket.setTcpNoDelay(true);
        } catch (SocketException e) {
        }

        if (state == STATE_CLOSED) {
            close();
            roomManager.removeConnectionsOf(this);
            return;
        }

        state = STATE_RUNNING;
        buf = new byte[4];
        connected = true;
        started = true;
        // Must follow connected = true, or send would put the flushed messages straight back into
        // pendingMessages.
        flushPending();
        try {
            while (true) {
                reading = true;
                len = input.read(buf);
                reading = false;
                if (len == -1) {
                    throw new EOFException();
                }

                message = null;
                // Only a header carrying the magic makes Message2.read parse a body; other bytes
                // are dropped and count only as activity.
                if (Message2.hasMagic(buf, len)) {
                    message = Message2.read(input, socket, device);
                }

                // Checked after every read, so a close from another thread or a switch to host
                // mode ends the loop before dispatching.
                if (state == STATE_CLOSED) {
                    return;
                }
                if (shouldStop(roomManager)) {
                    return;
                }

                if (message == null) {
                    lastActivityTime = SystemClock.uptimeMillis();
                    continue;
                }
                switch (message.getType()) {
                    case 101:
                        NewDeviceMessage newDevMsg = (NewDeviceMessage) message;
                        // An inbound connection learns its device from this first announcement; a
                        // non-host refuses a same-network device when another client is connected
                        // but not to that device's address.
                        if (device == null) {
                            device = newDevMsg.device;
                            if (!roomManager.isHost
                                    && device.sameNet
                                    && roomManager.hasConnectedClient()
                                    && !roomManager.isConnectedTo(device.address)) {
                                roomManager.setDeviceConnected(device, false);
                                close();
                                return;
                            }
                        } else {
                            device.copyFrom(newDevMsg.device);
                        }
                        roomManager.putConnection(device, this);
                        device.sendCount = 2;
                        device.versionCode = ((NewDeviceMessage) message).versionCode;
                        device.connectTimePending = true;
                        device.save(TheApplication.instance);
                        MessageBus.send(1, device);
                        // The local device is announced back once, when this side is host, the
                        // peer shares the network or the hotspot is active; this makes this side
                        // host and discoverable.
                        if (!announced && (roomManager.isHost || device.sameNet || HotspotUtil.isHotspotActive(wifiManager))) {
                            roomManager.sendToDevice(device, new NewDeviceMessage(Device.createLocal(TheApplication.instance)));
                            announced = true;
                            roomManager.isHost = true;
                            roomManager.setDiscoverable(true);
                        }
                        // startHeartbeat does nothing while announced is false.
                        startHeartbeat();
                        syncPendingFiles();
                        break;

                    case 104:
                        MessageBus.send(9, device);
                        break;

                    case 112:
                        startHeartbeat();
                        break;

                    case 105:
                        MessageBus.send(2, new MessageBus.MessageObj(this, device, message));
                        break;

                    case 106:
                        MessageBus.send(6, new MessageBus.MessageObj(this, device, message));
                        break;

                    case 110:
                        MessageBus.send(11, new MessageBus.MessageObj(this, device, message));
                        break;
                    case 109:
                        if (device != null) {
                            device.sendCount = 0;
                            device.readyTransfer = false;
                        }
                        MessageBus.send(7, new MessageBus.MessageObj(this, device, message));
                        break;

                    case 111: {
                        MessageBus.send(18, device);
                    }
                    break;

                    case 116: {
                        Intent intent = new Intent("ACTION_REQUEST_SHARE_APP");
                        RequestApkMessage apkMessage = (RequestApkMessage) message;
                        // The request's device is adopted only when none is known; its address is
                        // then replaced with the socket's remote address string.
                        if ((apkMessage.device != null) && device == null) {
                            device = apkMessage.device;
                        }
                        if (device != null) {
                            SocketAddress sock = socket.getRemoteSocketAddress();
                            String addr = sock.toString();
                            device.address = addr;
                        }
                        intent.putExtra("device", device);
                        intent.putExtra("type", apkMessage.type);
                        if (apkMessage.type == 3 && apkMessage.requestPackageNames.size() > 0) {
                            intent.putExtra("data", apkMessage.requestPackageNames);
                        }
                        LocalBroadcastManager.getInstance(TheApplication.instance).sendBroadcast(intent);
                    }
                        break;
                    case 115: {
                        Intent intent = new Intent("ACTION_ROOM_EVENT");
                        RoomDevicesMessage message1 = (RoomDevicesMessage) message;
                        intent.putExtra("type", message1.eventType);
                        intent.putExtra("device", message1.device);
                        LocalBroadcastManager.getInstance(TheApplication.instance).sendBroadcast(intent);
                    }
                    break;
                    default:
                        break;
                }
                lastActivityTime = SystemClock.uptimeMillis();
            }

        } catch (IOException e) {
            if (device != null) {
                device.sendCount = 0;
                device.readyTransfer = false;
            }
            MessageBus.send(8, device);

        } finally {
            // Runs on every exit from the read loop: closes the socket unless already closed,
            // stops the heartbeat and unregisters the client.
            if (state != STATE_CLOSED) {
                close();
            }
            if (heartbeat != null) {
                heartbeat.stopHeartbeat();
            }
            roomManager.removeConnectionsOf(this);
        }
    }

    /**
     * Closes and unregisters this client and posts bus event 13 when the room manager is host and
     * this client auto-reconnects; callers return when it yields true.
     */
    private boolean shouldStop(DeviceRoomManager roomManager) {
        boolean needStop = false;
        if (roomManager.isHost && autoReconnect) {
            close();
            roomManager.removeConnectionsOf(this);
            MessageBus.send(13, device);
            needStop = true;
        }
        return needStop;
    }

    /**
     * On a host, a peer for which VersionCheck.isVersionAbove is false is marked disconnected and
     * lost if any connected device passes that check.
     */
    private void syncPendingFiles() {
        DeviceRoomManager instance = DeviceRoomManager.getInstance();
        if ((instance.isHost)
                && !VersionCheck.isVersionAbove(device.versionCode)) {
            boolean hasHigher = false;
            ArrayList<Device> connectedDevices = instance.connectedDevices;
            int size = connectedDevices.size();
            for (int i = 0; i < size; i++) {
                Device d = connectedDevices.get(i);
                if (VersionCheck.isVersionAbove(d.versionCode)) {
                    hasHigher = true;
                    break;
                }
            }
            if (hasHigher) {
                instance.setDeviceConnected(device, false);
                instance.onDeviceLost(device);
            }
        }
    }

    /**
     * synchronized so concurrent calls from run and send create at most one HeartbeatThread.
     */
    private synchronized void startHeartbeat() {
        if (announced) {
            if (heartbeat == null) {
                heartbeat = new HeartbeatThread();
                heartbeat.start();
            }
        }
    }

    /**
     * Every three seconds while the client runs with a known remote address, it closes a
     * connection whose blocked read has seen no activity for over 18 seconds, or else queues a
     * HeartBeatMessage, or stops all connections when transfers are disabled.
     */
    private class HeartbeatThread extends Thread {
        private final DeviceRoomManager manager;
        /**
         * Set to true by stopHeartbeat to end run's loop; run resets it to false when it starts.
         */
        private boolean running;

        public HeartbeatThread() {
            this.setName(HeartbeatThread.class.getSimpleName());
            this.setDaemon(true);
            manager = DeviceRoomManager.getInstance();
        }

        public final void stopHeartbeat() {
            running = true;
            interrupt();
        }

        @Override
        public synchronized void start() {
            try {
                super.start();
            } catch (Exception e) {
            }
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            running = false;
            while (!(running || isInterrupted())) {
                SystemClock.sleep(3000);
                if (state == STATE_RUNNING && remoteAddress != null && started) {
                    // Example: last activity at 10000 ms uptime and a read still blocked at 28001
                    // ms gives a gap of 18001, over 18000, so the connection is closed.
                    if (reading && lastActivityTime != 0 && SystemClock.uptimeMillis() - lastActivityTime > 18000L) {
                        close();
                    } else {
                        HeartBeatMessage heartbeat = new HeartBeatMessage();
                        heartbeat.setConnection(SocketClient.this);
                        if (!manager.transferEnabled) {
                            manager.stopAllConnections();
                        } else {
                            DeviceRoomManager.eventQueue.offer(heartbeat);
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks the client closed first, so queued writes and the read loop stop acting, then shuts
     * the executor and both socket directions before closing the streams; the finally block closes
     * and nulls the socket even if a step threw.
     */
    public final void close() {
        try {
            state = STATE_CLOSED;
            if (socket != null) {
                synchronized (socket) {
                    if (!executor.isShutdown()) {
                        executor.shutdown();
                    }
                    if (socket != null) {
                        socket.shutdownInput();
                        socket.shutdownOutput();
                        output.close();
                        input.close();
                    }
                }
            }
        } catch (Exception e2) {
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                    socket = null;
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Queues the message while unconnected, drops it when the socket is gone or closed, and
     * otherwise submits a write that is skipped if the client closes in the meantime.
     */
    public final synchronized void send(final Message2 message) {
        if (!connected) {
            pendingMessages.add(message);

        } else if (socket == null || socket.isClosed()) {
            return;
        } else {
            startHeartbeat();

            if (!executor.isShutdown()) {
                executor.submit(new Runnable() {
                    @Override
                    public final void run() {
                        if (state != STATE_CLOSED && !executor.isShutdown()) {
                            writeMessage(message);
                        }
                    }
                });
            }
        }
    }

    /**
     * Writes synchronously on the calling thread; on success a FileTransferItem whose task has
     * detail and no parent is recorded. On failure the file task is flagged selected, the failure
     * is reported, bus event 14 is posted and the executor shut down.
     */
    protected final boolean writeMessage(Message2 msg) {
        try {
            msg.write(output);
            if (msg instanceof FileTransferItem) {
                FileTransferItem fileData = (FileTransferItem) msg;
                TransProgressItem task = fileData.task;
                if (task.detail != null && !task.hasParent()) {
                    DeviceRoomManager.getInstance().recordTransfer(task, task.detail);
                }
            }
            return true;

        } catch (IOException e) {
            if (msg instanceof FileTransferItem) {
                ((FileTransferItem) msg).task.selected = true;
            }
            DeviceRoomManager.getInstance().onConnectFailed(device);
            MessageBus.send(14, device);
            executor.shutdown();
            return false;
        }
    }

    public final void sendLocalDevice() {
        sendDevice(Device.createLocal(TheApplication.instance));
    }

    public final void sendDevice(Device localDevice) {
        NewDeviceMessage devMsg = new NewDeviceMessage(localDevice);
        this.send(devMsg);
    }

    private void flushPending() {
        synchronized (pendingMessages) {
            if (!pendingMessages.isEmpty()) {
                for (Message2 m : pendingMessages) {
                    send(m);
                }
                pendingMessages.clear();
            }
        }
    }
}
