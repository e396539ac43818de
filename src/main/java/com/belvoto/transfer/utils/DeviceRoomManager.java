/*
 * Keeps the state of a local transfer room as a lazily created singleton: the room members, the
 * peers with open sockets, a sender thread and text channel per peer, and the app lists exchanged
 * between devices. Outgoing work goes either onto the static eventQueue, which is handed to the
 * dispatcher thread, or onto a per-peer ConnectThread queue; sendToDevice chooses between them by
 * whether a socket is already known for the peer's uuid. Incoming events arrive as MessageBus
 * codes handled in onMessage or as ACTION_ROOM_EVENT local broadcasts handled by
 * RoomEventReceiver, and both paths update the lists before telling the screen through local
 * broadcasts or the DeviceEventListener. A host also re-sends the member list on a handler timer
 * and relays texts and app lists between members. init registers the bus listener and the
 * receiver, shutdown removes them, and getInstance then initializes again.
 */
package com.belvoto.transfer.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.belvoto.imageloader.core.BackgroundTask;
import com.belvoto.transfer.TheApplication;
import com.belvoto.transfer.db.TransferHistoryManager;
import com.belvoto.transfer.model.BaseItem;
import com.belvoto.transfer.model.TransProgressItem;
import com.belvoto.transfer.message.AppListMessage;
import com.belvoto.transfer.message.BeReadyReceiveMessage;
import com.belvoto.transfer.message.BusyMessage;
import com.belvoto.transfer.message.ConnectionConfirmMessage;
import com.belvoto.transfer.message.Device;
import com.belvoto.transfer.message.FileMessage;
import com.belvoto.transfer.message.FileTransferItem;
import com.belvoto.transfer.message.Message2;
import com.belvoto.transfer.message.RequestApkMessage;
import com.belvoto.transfer.message.RoomDevicesMessage;
import com.belvoto.transfer.message.RoomEventMessage;
import com.belvoto.transfer.message.SendFinishMessage;
import com.belvoto.transfer.message.TextMessage;
import com.belvoto.transfer.message.TranslateFinishMessage;
import com.belvoto.transfer.network.BroadcastListener;
import com.belvoto.transfer.network.BroadcastSender;
import com.belvoto.transfer.network.ConnectThread;
import com.belvoto.transfer.network.MessageDispatcher;
import com.belvoto.transfer.network.MulticastReceiver;
import com.belvoto.transfer.network.MulticastRoomListener;
import com.belvoto.transfer.network.MulticastSender;
import com.belvoto.transfer.network.SocketClient;
import com.belvoto.transfer.network.TcpServerThread;
import com.belvoto.transfer.network.TextChannel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MessageBus.MessageListener so that the bus codes registered in init arrive at
 * onMessage.
 */
public class DeviceRoomManager implements MessageBus.MessageListener {
    private static final String TAG = DeviceRoomManager.class.getSimpleName();
    /**
     * Created by the first getInstance call with the application context. shutdown never clears
     * it, so the same object is reused afterwards.
     */
    private static DeviceRoomManager instance;
    /**
     * Static, so it outlives a shutdown. Messages offered here carry their target socket, through
     * setConnection or a constructor argument, and the queue is handed to the MessageDispatcher
     * built in startSendThread. stopAllConnections empties it.
     */
    public static LinkedBlockingQueue<Message2> eventQueue = new LinkedBlockingQueue<Message2>();
    /**
     * Devices in the room
     */
    public ArrayList<Device> devices = new ArrayList<Device>();
    /**
     * Items that the next scanAndSendApps run sends to each target. setPeers replaces them
     * wholesale, and the sending thread works on a clone, so a replacement does not change a run
     * that is already in progress.
     */
    public ArrayList<BaseItem> peers = new ArrayList<BaseItem>();
    private final WifiManager wifiManager;
    public TcpServerThread discoveryThread;
    public MulticastReceiver serverSocketThread;
    public MessageDispatcher sendThread;
    public SocketClient clientConnection;
    private Thread broadcastThread;
    public MulticastRoomListener heartbeatThread;
    public BroadcastListener messageThread;
    public Thread discoveryLoopThread;
    /**
     * Number of devices in the room, including this one
     */
    public int memberCount;
    /**
     * Whether this device hosts the room
     */
    public boolean isHost;
    /**
     * Set by startDeviceBroadcast and cleared by stopServer. It tracks the room broadcast thread,
     * not the TCP server.
     */
    public boolean isServerRunning;

    /**
     * Transmission function is available
     */
    public boolean transferEnabled;
    /**
     * Reset to zero whenever setDiscoverable actually applies true. It is not otherwise changed in
     * this class.
     */
    public int retryCount;
    /**
     * Three threads run the MulticastSender tasks of sendToAllDevices, with one task per room
     * member per message.
     */
    ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Set by init and cleared by shutdown. getInstance uses it to run init again after a shutdown.
     */
    public boolean initialized = false;
    public LocalBroadcastManager localBroadcastManager;
    public ProgressListener progressListener;
    /**
     * Peers this device has a socket with, one entry per uuid (see addConnectedDevice).
     * sendTextToDevices and resolveConnectedDevice use this list as their target list when this
     * device is not the host.
     */
    public ArrayList<Device> connectedDevices = new ArrayList<Device>();
    /**
     * Socket per peer. Keys are Device objects, but most lookups scan for a matching uuid, because
     * the same peer can arrive as different Device instances. RoomEventReceiver re-keys the
     * entries when a fresh member list comes in.
     */
    private HashMap<Device, SocketClient> deviceConnections = new HashMap<Device, SocketClient>();
    /**
     * Whether new devices may connect
     */
    public boolean discoverable = true;
    /**
     * Top-level transfer tasks. Bus code 10 and addTransferItem append to it, and findTransferFile
     * searches it newest first. It is guarded by its own monitor.
     */
    private ArrayList<TransProgressItem> pendingFileList = new ArrayList<TransProgressItem>();

    public long lastCheckTime;
    public long lastRecvTime;
    public long lastSendTime;

    public Context context;

    /**
     * Written by ChannelPortCallback from the event value it receives.
     */
    public int textChannelPort;

    // device event listener
    public DeviceEventListener eventListener;
    // The timer has its own callback: the bus listener's onMessage has the same name and would
    // otherwise receive the timer's code 1.
    private SafeHandler handler = new SafeHandler(new SafeHandler.MessageCallback() {
        @Override
        public void onMessage(Message msg) {
            // Only code 1 is acted on: handleMessage sends the member list and then re-arms the
            // timer.
            handleMessage(msg);
        }
    });
    public RoomEventReceiver roomEventReceiver;
    /**
     * Sender thread per peer, used for peers without a known socket. sendToDevice and
     * scanAndSendApps create them, and clearSenderThreads stops them.
     */
    private HashMap<Device, ConnectThread> deviceSenders = new HashMap<Device, ConnectThread>();

    /**
     * Apps each peer reported that this device does not have installed, keyed by the owner's uuid.
     * Filled by bus code 27 and read by getFileListByDevice.
     */
    private HashMap<String, ArrayList<AppListMessage.AppInfo>> filesByDevice = new HashMap<String, ArrayList<AppListMessage.AppInfo>>();
    /**
     * Host only: the full, unfiltered list each member reported, kept so that sendPendingFileLists
     * can relay it to the other members. Bus code 8 drops the entry when the peer disconnects.
     */
    private HashMap<String, ArrayList<AppListMessage.AppInfo>> pendingFilesByDevice = new HashMap<String, ArrayList<AppListMessage.AppInfo>>();

    /**
     * TCP connections keyed by address
     */
    public HashMap<String, SocketClient> connectionsByAddress = new HashMap<String, SocketClient>();

    // cached app list of the local device
    public ArrayList<AppListMessage.AppInfo> cachedFileList;

    /**
     * Matches by identity or by uuid. TextUtils.equals treats two null uuids as equal, so devices
     * without a uuid match each other. Bus code 8 uses this to remember membership before the
     * device is removed.
     */
    private static boolean containsDevice(ArrayList<Device> list, Device device) {
        String uuid = device.uuid;
        for (int i = 0, len = list.size(); i < len; i ++) {
            Device item = list.get(i);
            if (item == device || TextUtils.equals(uuid, item.uuid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Registered in init for ACTION_ROOM_EVENT only. The intent's type extra selects the event: 1
     * adds a member, 2 removes one, and 3 replaces the whole member list. Any other type is
     * ignored.
     */
    public final class RoomEventReceiver extends BroadcastReceiver {

        private RoomEventReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!TextUtils.equals("ACTION_NEW_DEVICE", action) && TextUtils.equals("ACTION_ROOM_EVENT", action)) {
                int type = intent.getIntExtra("type", -1);
                Device device = (Device) intent.getSerializableExtra("device");
                if (type == 1) {
                    synchronized (devices) {
                        devices.add(device);
                        memberCount ++;
                        // Only a host makes this call on this path. It schedules the member-list
                        // broadcast one second out and notifies the screen, while a client's count
                        // changes without a broadcast.
                        if (isHost) {
                            updateMemberState(true);
                        }
                    }
                    if (eventListener != null) {
                        eventListener.onDeviceJoined(device);
                    }
                } else if (type == 2) {
                    // Unlike type 1, the leave path also drops the peer's sender threads and
                    // socket entries. Removing the socket entries in turn removes the peer from
                    // the room list through removeDeviceFromRoom.
                    memberCount --;
                    updateMemberState(true);
                    closeDeviceSenders(device);
                    removeDeviceConnections(device);
                    if (eventListener != null) {
                        eventListener.onDeviceLeft(device);
                    }
                } else if (type == 3) {
                    ArrayList<Device> deviceList = (ArrayList<Device>) intent.getSerializableExtra("devices");
                    synchronized (devices) {
                        devices.clear();
                        devices.addAll(deviceList);
                    }
                    // The list excludes this device, so one is added: two listed peers give
                    // memberCount 3.
                    memberCount = deviceList.size() + 1;
                    LocalBroadcastManager.getInstance(DeviceRoomManager.this.context).sendBroadcast(new Intent("ACTION_ROOM_MEMBER_NUM_CHANGED"));
                    HashSet<Device> deviceSet;
                    // replace senders
                    deviceSet = new HashSet<Device>(deviceConnections.keySet());
                    for (Device oldKey : deviceSet) {
                        Device newKey = findMatchingDevice(deviceList, oldKey);
                        if (newKey != null) {
                            SocketClient con = deviceConnections.remove(oldKey);
                            deviceConnections.put(newKey, con);
                        }
                    }
                    deviceSet = new HashSet<Device>(deviceSenders.keySet());
                    for (Device oldKey : deviceSet) {
                        Device newKey = findMatchingDevice(deviceList, oldKey);
                        if (newKey != null) {
                            ConnectThread sender = deviceSenders.remove(oldKey);
                            deviceSenders.put(newKey, sender);
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the singleton on first use, where the constructor runs init, and runs init again if
     * shutdown cleared initialized. Either way the caller gets a manager whose bus listener and
     * receiver are registered.
     */
    public static DeviceRoomManager getInstance() {
        if (instance == null) {
            instance = new DeviceRoomManager(TheApplication.instance);
        }
        if (!instance.initialized) {
            instance.init();
        }
        return instance;
    }

    private DeviceRoomManager(Context context) {
        this.context = context;
        // snapshotWifiState and restoreWifiState both use this WifiManager.
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        init();
    }

    /**
     * Returns the list's own instance for the device, matched by identity or uuid, so callers can
     * swap in the object the list already holds. Returns null when the device is absent.
     */
    private static Device findMatchingDevice(ArrayList<Device> list, Device device) {
        String uuid = device.uuid;
        for (int i = 0, len = list.size(); i < len; i ++) {
            Device item = list.get(i);
            if (item == device || TextUtils.equals(item.uuid, uuid)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Scans the keys by uuid only. A null device or no match gives null. If several keys share a
     * uuid, the HashMap's iteration order decides which socket is returned.
     */
    private static SocketClient findConnectionFor(HashMap<Device, SocketClient> map, Device device) {
        if (device != null) {
            String uuid = device.uuid;
            for (Map.Entry<Device, SocketClient> entry : map.entrySet()) {
                if (TextUtils.equals(uuid, entry.getKey().uuid)) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Same uuid-only scan as findConnectionFor, applied to the sender threads.
     */
    private static ConnectThread findSenderFor(HashMap<Device, ConnectThread> map, Device device) {
        if (device != null) {
            String uuid = device.uuid;
            for (Map.Entry<Device, ConnectThread> entry : map.entrySet()) {
                if (TextUtils.equals(uuid, entry.getKey().uuid)) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Called from the constructor and again from getInstance after a shutdown.
     * setDiscoverable(true) resets retryCount, and the dispatcher is started only if none exists.
     * The listed bus codes are routed to onMessage, where codes without a case fall to its default
     * branch. The receiver is registered again because shutdown unregisters it.
     */
    private void init() {
        initialized = true;
        setDiscoverable(true);
        startSendThread();
        MessageBus.register(new int[] {2, 1, 11, 6, 10, 8, 25, 24, 27}, this);
        // init broadcast
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        roomEventReceiver = new RoomEventReceiver();
        IntentFilter filter = new IntentFilter("ACTION_ROOM_EVENT");
        localBroadcastManager.registerReceiver(roomEventReceiver, filter);
    }

    /**
     * Does nothing while a dispatcher exists. shutdown nulls sendThread, so the next init or
     * startServer builds a new dispatcher on the same static queue.
     */
    private void startSendThread() {
        if (sendThread == null) {
            sendThread = new MessageDispatcher(eventQueue);
            sendThread.start();
        }
    }

    /**
     * Saves the connection of a device, replacing any entry with the same uuid
     */
    public final void putConnection(Device device, SocketClient socketClient) {
        Device existing = findDeviceInMap(deviceConnections, device);
        if (existing != null) {
            deviceConnections.remove(existing);
        }
        // Registering the socket also records the peer in connectedDevices, which can close
        // discovery on a host once it has four peers.
        deviceConnections.put(device, socketClient);
        addConnectedDevice(device);
    }

    /**
     * Finds the key of the map matching the device
     */
    private static Device findDeviceInMap(HashMap<Device, SocketClient> map, Device device) {
        // Unlike findConnectionFor, this also matches by identity and returns the key itself, so
        // callers can get or remove the entry by that exact key.
        String uuid = device.uuid;
        HashSet<Device> devices = new HashSet<Device>(map.keySet());
        for (Device d : devices) {
            if (d == device || TextUtils.equals(uuid, d.uuid)) {
                return d;
            }
        }
        return null;
    }

    /**
     * Queue file transfer tasks
     */
    public static void queueFileTransfer(FileTransferItem item) {
        // Only top-level tasks are posted on bus 10, where this class registers them in
        // pendingFileList. A task that has a parent is not posted.
        if (!item.task.hasParent()) {
            MessageBus.send(10, item);
        }
    }

    /**
     * Skips the peer if it is already present, either by equals or by uuid. On a host, reaching
     * four peers closes discovery, and an add that leaves fewer than four reopens it if it was
     * closed. Example: a host with three peers adds a fourth, the size becomes 4, which is at
     * least 4, so setDiscoverable(false) runs.
     */
    public final void addConnectedDevice(Device device) {
        if (!connectedDevices.contains(device)) {
            String deviceUuid = device.uuid;
            for (int i = 0, len = connectedDevices.size(); i < len; i++) {
                Device d = connectedDevices.get(i);
                if (TextUtils.equals(d.uuid, deviceUuid)) {
                    return;
                }
            }
            connectedDevices.add(device);
            if (isHost) {
                // forbid new devices once the room is full
                if (connectedDevices.size() >= 4) {
                    setDiscoverable(false);
                } else if (!discoverable) {
                    setDiscoverable(true);
                }
            }
        }
    }

    public final void setTransferEnabled(boolean value) {
        // Assigns only when the value changes, which ends in the same state as a plain assignment.
        // scanAndSendApps reads this flag both before and during each run.
        if (value != transferEnabled) {
            this.transferEnabled = value;
            return;
        }
    }

    /**
     * Adds a room member under the list's lock unless one with the same identity or uuid is
     * already there. Only a newly added device is marked inRoom.
     */
    public final void addRoomDevice(Device device) {
        synchronized (devices) {
            String uuid = device.uuid;
            for (int i = 0, len = devices.size(); i < len; i++) {
                Device item = devices.get(i);
                if (item == device || TextUtils.equals(uuid, item.uuid)) {
                    return;
                }
            }
            device.inRoom = true;
            devices.add(device);
        }
    }

    /**
     * Returns null when no list has arrived for that uuid, or when the peer has disconnected and
     * bus code 8 removed its list.
     */
    public final ArrayList<AppListMessage.AppInfo> getFileListByDevice(String uuid) {
        return filesByDevice.get(uuid);
    }

    /**
     * Routes through resolveConnectedDevice, so the request may travel over another peer's text
     * channel. Nothing is sent if no candidate has a channel.
     */
    public final void requestApkList(Device device, Context context) {
        Device resolved = resolveConnectedDevice(device);
        if (resolved.connection != null) {
            resolved.sendMessage(new RequestApkMessage(2, Device.createLocal(context), device));
        }
    }

    /**
     * Returns a device with an open connection, preferring the one with the same uuid
     */
    public final Device resolveConnectedDevice(Device device) {
        // A device that already has a text channel is returned as is. Otherwise the host searches
        // its room members and a client its connected peers: the first device with a channel and
        // the same uuid is returned, failing that the first with any channel. Example: a client
        // whose only device with a channel is the host gets the host back for any other uuid, so
        // the message is routed through the host. If no device has a channel, the original device
        // comes back.
        if (device.connection == null) {
            ArrayList<Device> listTarget = isHost ? devices : connectedDevices;
            ArrayList<Device> candidates = new ArrayList<Device>();
            String uuid = device.uuid;
            for (int i = 0, len = listTarget.size(); i < len; i++) {
                Device item = listTarget.get(i);
                if (item.connection != null) {
                    candidates.add(item);
                    if (TextUtils.equals(uuid, item.uuid)) {
                        return item;
                    }
                }
            }
            if (candidates.size() > 0) {
                return candidates.get(0);
            }
        }
        return device;
    }

    public final void sendAppListTo(Context context, Device device) {
        // A null device sends nothing.
        if (device != null) {
            ArrayList<Device> sendTo = new ArrayList<Device>();
            sendTo.add(device);
            scanAndSendApps(context, sendTo);
        }
    }

    /**
     * Sends every current peer item to each target on a new thread. The first target's messages
     * are posted on bus 10, whose handler in this class registers each top-level task in
     * pendingFileList once. Later targets' messages go straight to a socket queue or a sender
     * thread, so they are not registered again. After each target, a TranslateFinishMessage
     * carrying the per-type counts and the first and last task ids is posted on bus 10.
     */
    public final void scanAndSendApps(final Context context, final ArrayList<Device> devices) {
        new Thread() {
            @Override
            public final void run() {
                SparseIntArray itemCountMap;
                ArrayList<FileTransferItem> sendList;
                ArrayList<BaseItem> pendingList = (ArrayList<BaseItem>) peers.clone();
                // With nothing to send, or with transfer switched off, the thread ends before any
                // message is built.
                if (pendingList.size() == 0 || !transferEnabled) {
                    return ;
                }
                for (int i = 0, size = devices.size(); i < size; i++) {
                    String id1 = null, id2 = null;
                    SocketClient conn = null;
                    Device to = devices.get(i);
                    itemCountMap = new SparseIntArray();
                    for (BaseItem item : pendingList) {
                        // Counts items per type for the summary. For example, two items of type t
                        // and one of type u give {t:2, u:1}.
                        int count = itemCountMap.get(item.getType());
                        itemCountMap.put(item.getType(), count + 1);
                        // Create a transport message
                        sendList = FileMessage.createMessages(item);
                        if (sendList.size() > 0) {
                            // Each item's messages end with a SendFinishMessage. An item that
                            // produces no messages adds nothing to send, although it has already
                            // been counted.
                            sendList.add(new SendFinishMessage());
                            for (FileTransferItem message : sendList) {
                                // Checked again for every message, so switching transfer off stops
                                // the run midway. The finish message for the current target is
                                // then never posted.
                                if (!transferEnabled) {
                                    return;
                                }
                                TransProgressItem progressItem = message.task;
                                message.device = to;
                                if (progressItem != null) {
                                    progressItem.detail = to;
                                }
                                // find connection
                                SocketClient client = findConnectionFor(deviceConnections, to);
                                if (client != null) {
                                    message.state = client;
                                    if (conn == null) conn = client;
                                    // the first device is queued through the message bus below
                                    if (i > 0) {
                                        sendToDevice(to, message);
                                    }
                                } else {
                                    ConnectThread sender = findSenderFor(deviceSenders, to);
                                    if (sender == null) {
                                        sender = new ConnectThread(to);
                                        deviceSenders.put(to, sender);
                                    }
                                    try {
                                        // Thread.start on a sender that is already running throws
                                        // IllegalThreadStateException. The exception is swallowed
                                        // here, so a reused sender just keeps running.
                                        sender.start();
                                    } catch (Exception e) {
                                    }
                                    if (conn == null) conn = sender.client;
                                    if (i > 0) {
                                        sender.outgoing.offer(message);
                                    }
                                }
                                if (i == 0) {
                                    MessageBus.send(10, message);
                                }
                                if (progressItem != null) {
                                    // id1 keeps the first task id and id2 the last one for this
                                    // target. Both start at null for each target and stay null if
                                    // no message carried a task.
                                    if (id1 == null) {
                                        id1 = progressItem.itemId;
                                    }
                                    id2 = progressItem.itemId;
                                }
                            }
                        }
                    }
                    // IntentHelper turns the per-type counts into the display text carried by the
                    // finish message.
                    String content = IntentHelper.buildCountSummary(itemCountMap, context);
                    TranslateFinishMessage finishMessage = new TranslateFinishMessage();
                    finishMessage.device = to;
                    finishMessage.summary = content;
                    finishMessage.countsByType = itemCountMap;
                    finishMessage.extraTitle = id1;
                    finishMessage.extraText = id2;
                    MessageBus.send(10, finishMessage);
                }
            }
        }.start();
    }

    /**
     * Closes every peer socket and forgets it, then stops all sender threads. Peers remain in
     * connectedDevices and in devices.
     */
    public final void stopAllTransfers() {
        for (SocketClient client : deviceConnections.values()) {
            client.close();
        }
        deviceConnections.clear();
        clearSenderThreads();
    }

    /**
     * Each sender is flagged stopped, its queued messages are dropped and its socket is closed
     * before it is interrupted. The map is emptied afterwards, so the next send creates a new
     * sender.
     */
    private void clearSenderThreads() {
        for (ConnectThread sender : deviceSenders.values()) {
            sender.stopped = true;
            sender.outgoing.clear();
            if (sender.client != null) {
                sender.client.close();
                sender.client = null;
            }
            sender.interrupt();
        }
        deviceSenders.clear();
    }

    /**
     * Records the transfer in the history
     */
    public final void recordTransfer(TransProgressItem item, Device touchDevice) {
        if (touchDevice != null) {
            TransferHistoryManager.recordTransfer(context, item, touchDevice);
        } else {
            // Runs over a copy of the member list and writes one history row per member.
            ArrayList<Device> devices = new ArrayList<Device>(this.devices);
            for (int i = 0, len = devices.size(); i < len; i ++) {
                Device device = devices.get(i);
                TransferHistoryManager.recordTransfer(context, item, device);
            }
        }
    }

    /**
     * Disconnect mobile connections
     */
    public final void disconnectDevice(Device device) {
        // Looks the socket up by the map's own key match rather than by uuid, then forgets the
        // peer everywhere. It also closes and clears the peer's text channel, which
        // closeConnection leaves in place.
        SocketClient conn = deviceConnections.get(device);
        if (conn != null) {
            conn.close();
        }
        removeDeviceConnections(device);
        TextChannel connection = device.connection;
        if (connection != null) {
            connection.close();
            device.connection = null;
        }
    }

    /**
     * Removes every connectedDevices entry that matches by identity or uuid, together with its
     * socket entry. Sockets are only forgotten here, not closed. Matches are removed after the
     * scan so that indexes stay valid during the loop, and the peer is then dropped from the room
     * list as well.
     */
    private synchronized void removeDeviceConnections(Device touchDevice) {
        if (touchDevice != null) {
            String uuid = touchDevice.uuid;
            ArrayList<Device> items = new ArrayList<Device>();
            for (int i = 0, len = connectedDevices.size(); i < len; i++) {
                Device d = connectedDevices.get(i);
                if (d == touchDevice || TextUtils.equals(d.uuid, uuid)) {
                    items.add(d);
                    deviceConnections.remove(d);
                }
            }
            for (int i = 0, len = items.size(); i < len; i++) {
                Device d = items.get(i);
                connectedDevices.remove(d);
            }
            removeDeviceFromRoom(touchDevice);
        }
    }

    /**
     * Collects the matching room members first, then removes them under the list's lock and marks
     * them out of the room. Further steps run only if something was removed, the leaving device
     * was ready and this device is the host: discovery reopens when there are fewer than four
     * connected peers, the remaining members receive a RoomDevicesMessage, and the member
     * broadcast is rescheduled.
     */
    private synchronized void removeDeviceFromRoom(Device touchDevice) {
        if (touchDevice != null) {
            String uuid = touchDevice.uuid;
            boolean removed = false;
            HashSet<Device> items = new HashSet<Device>();
            for (int i = 0, len = devices.size(); i < len; i++) {
                Device d = devices.get(i);
                if (d == touchDevice || TextUtils.equals(uuid, d.uuid)) {
                    items.add(d);
                }
            }
            synchronized (devices) {
                for (Device item : items) {
                    devices.remove(item);
                    item.inRoom = false;
                    removed = true;
                }
            }
            if (removed) {
                if (touchDevice.ready && touchDevice != null && isHost) {
                    if (connectedDevices.size() < 4) {
                        setDiscoverable(true);
                    }
                    sendMessageToAll(new RoomDevicesMessage(touchDevice, 2));
                    updateMemberState(true);
                }
            }
        }
    }

    /**
     * Closing discovery always takes effect, but opening it is ignored on a host whose room
     * already has four or more members. Example: on a host with devices.size() 4, value true
     * leaves discoverable unchanged; with 3 members it opens discovery and resets retryCount.
     */
    public final void setDiscoverable(boolean value) {
        if (!isHost || devices.size() < 4 || !value) {
            if (value) retryCount = 0;
            this.discoverable = value;
        }
    }

    public final void closeConnection(Device touchDevice) {
        // The socket is found by the map's own key lookup. The peer is then removed by uuid from
        // connectedDevices, the socket map and the room.
        SocketClient conn = deviceConnections.get(touchDevice);
        if (conn != null) {
            conn.close();
        }
        removeDeviceConnections(touchDevice);
    }

    /**
     * Marks a peer connected or not; a peer marked not connected is no longer ready to receive.
     */
    public final void setDeviceConnected(Device device, boolean value) {
        if (device != null) {
            device.connected = value;
            if (!value) {
                device.readyTransfer = false;
                device.sendCount = 0;
            }
        }
    }

    /**
     * Drops a peer that may not stay: its socket is closed, so its reader reports the loss (bus 8).
     */
    public final void onDeviceLost(Device device) {
        if (device != null) {
            closeConnection(device);
        }
    }

    /**
     * A connection or write to the peer failed: its sender and socket are forgotten, so the next
     * send opens a new one. Callers tell the screen (bus 13/14).
     */
    public final void onConnectFailed(Device device) {
        if (device != null) {
            closeDeviceSenders(device);
            closeConnection(device);
        }
    }

    /**
     * Registers an incoming file or folder. A top-level task goes into pendingFileList at once,
     * since its children look it up as soon as they arrive, and is handed to the screen on bus 3.
     */
    public final void addTransferItem(FileTransferItem item) {
        TransProgressItem progress = item.task;
        if (progress != null && !progress.hasParent()) {
            synchronized (pendingFileList) {
                pendingFileList.add(progress);
            }
            MessageBus.send(3, item);
        }
    }

    public final boolean hasConnectedClient() {
        // Returns true as soon as any tracked socket reports connected.
        for (SocketClient client : deviceConnections.values()) {
            if (client.connected) {
                return true;
            }
        }
        return false;
    }

    public final boolean isConnectedTo(String address) {
        if (!TextUtils.isEmpty(address)) {
            // Compares only the host part, taken with CommonUtils.getHost, of the given address
            // and of each connected socket's device address. Empty input or no match gives false.
            String host = CommonUtils.getHost(address);
            for (SocketClient client : deviceConnections.values()) {
                if (client.connected) {
                    Device device = client.device;
                    if (device != null) {
                        String deviceAddress = device.address;
                        if (!TextUtils.isEmpty(deviceAddress) && TextUtils.equals(host, CommonUtils.getHost(deviceAddress))) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        return false;
    }

    public final boolean hasConnectedDevices() {
        return !connectedDevices.isEmpty();
    }

    public final void sendMessageToAll(Message2 roomDevicesMessage) {
        // Serializes the message once with fillJson and sends the same JSON to every room member.
        // A JSONException means nothing is sent.
        JSONObject json = new JSONObject();
        try {
            roomDevicesMessage.fillJson(json);
            sendToAllDevices(json.toString());
        } catch (JSONException e) {
        }
    }

    /**
     * Send message to all device
     */
    private void sendToAllDevices(String content) {
        // Each member gets its own MulticastSender task on the executor, addressed to that
        // member's address. The member list is read without its lock.
        for (int i = 0, len = devices.size(); i < len; i ++) {
            Device d = devices.get(i);
            String host = d.address;
            executor.execute(new MulticastSender(content, host));
        }
    }

    public final TransProgressItem findTransferFile(String itemId) {
        synchronized (pendingFileList) {
            // Scans from the end, so the latest registration of an id wins. Returns null when the
            // id is absent.
            for (int i = pendingFileList.size() - 1; i >= 0; i--) {
                TransProgressItem progress = pendingFileList.get(i);
                if (TextUtils.equals(progress.itemId, itemId)) return progress;
            }
        }
        return null;
    }

    /**
     * Starts the TCP server, the heartbeat listener and the dispatcher, each of which copes with
     * already running. It then shuts down any existing multicast receiver before creating a new
     * one. An IOException while creating the receiver is swallowed.
     */
    public final synchronized void startServer() {
        startDiscovery();
        startHeartbeat();
        startSendThread();
        if (serverSocketThread != null) {
            serverSocketThread.shutdown();
        }
        try {
            serverSocketThread = new MulticastReceiver();
            serverSocketThread.start();
        } catch (IOException e) {
        }
    }

    /**
     * Start listen of TCP
     */
    public final synchronized void startDiscovery() {
        // The thread object is kept across calls. A second start throws, and the exception is
        // swallowed, so repeated calls leave the running server in place. shutdown nulls the
        // field, so the next call builds a new server.
        if (discoveryThread == null) {
            discoveryThread = new TcpServerThread();
        }
        try {
            discoveryThread.start();
        } catch (Exception e) {
        }
    }

    public final void cancelWifiTransfer() {
        // Closes and forgets the client socket opened by connectWifi, and does nothing when there
        // is none.
        if (clientConnection != null) {
            clientConnection.close();
            clientConnection = null;
        }
    }

    public final boolean containsConnectedDevice(Device device) {
        // Uses List.contains, so the result depends on Device.equals rather than on the uuid scans
        // used elsewhere.
        return connectedDevices.contains(device);
    }

    public final boolean hasConnectedDeviceWithName(String name) {
        for (Device device : connectedDevices) {
            // Compares name with each connected peer's ssid field.
            if (TextUtils.equals(name, device.ssid)) {
                return true;
            }
        }
        return false;
    }

    public final void sendConnectionConfirm(Device device) {
        // The socket is looked up by the map's own key. The device is flagged before the
        // confirmation is queued on eventQueue.
        SocketClient conn = deviceConnections.get(device);
        device.hasRequestConnectionConfirm = true;
        eventQueue.offer(new ConnectionConfirmMessage(conn));
    }

    public final Device sendBeReady(Device device) {
        // Queues the ready message only when the peer is in connectedDevices and also has a
        // socket, both matched by identity or uuid. Returns the matching map key, or null, whether
        // or not a message was queued.
        boolean containsConnected = findMatchingDevice(connectedDevices, device) != null;
        Device itemDevice = findDeviceInMap(deviceConnections, device);
        SocketClient itemConn = null;
        if (itemDevice != null) {
            itemConn = deviceConnections.get(itemDevice);
        }
        if (containsConnected && itemConn != null) {
            BeReadyReceiveMessage message = new BeReadyReceiveMessage();
            message.setConnection(itemConn);
            eventQueue.offer(message);
        }
        return itemDevice;
    }

    public final void removeConnectionsOf(SocketClient client) {
        // Collects the matching keys first, because removing while iterating over the key set
        // would throw ConcurrentModificationException. A client stored under several addresses
        // loses all of them.
        synchronized (connectionsByAddress) {
            Set<String> keys = connectionsByAddress.keySet();
            HashSet<String> items = new HashSet<String>();
            for (String key : keys) {
                if (connectionsByAddress.get(key) == client) {
                    items.add(key);
                }
            }
            for (String key : items) {
                connectionsByAddress.remove(key);
            }
        }
    }

    public final SocketClient getConnectionByAddress(String deviceAddr) {
        // Looks up the exact string key. An empty or null address returns null without taking the
        // lock.
        if (TextUtils.isEmpty(deviceAddr)) return null;
        synchronized (connectionsByAddress) {
            return connectionsByAddress.get(deviceAddr);
        }
    }

    public final void connectWifi(WifiManager wifiManager, Device server, boolean sendConfirm) {
        // Drops any previous client socket and opens a new one to the server. It announces the
        // local device over it and, if asked, queues a connection confirmation that carries this
        // socket.
        cancelWifiTransfer();
        clientConnection = new SocketClient(wifiManager, server);
        clientConnection.start();
        clientConnection.sendLocalDevice();
        if (sendConfirm) {
            eventQueue.offer(new ConnectionConfirmMessage(clientConnection));
        }
    }

    /**
     * Stop all connect
     */
    public final void stopAllConnections() {
        // Forgets all peers, room members, queued messages and pending tasks, then closes the
        // sockets and stops the senders. clearSenderThreads runs a second time here, on a map that
        // is already empty.
        connectedDevices.clear();
        connectionsByAddress.clear();
        devices.clear();
        eventQueue.clear();
        synchronized (pendingFileList) {
            pendingFileList.clear();
        }
        stopAllTransfers();
        clearSenderThreads();
    }

    public final synchronized void startHeartbeat() {
        try {
            // Same reuse rule as startDiscovery: the existing listener is started again and the
            // resulting exception is swallowed.
            if (heartbeatThread == null) {
                heartbeatThread = new MulticastRoomListener();
            }
            heartbeatThread.start();
        } catch (Exception e) {
        }
    }

    public final void stopMessageThread() {
        // Only empties the listener's device set under its lock. The listener thread is not
        // stopped here.
        if (messageThread != null) {
            synchronized (messageThread.devices) {
                messageThread.devices.clear();
            }
        }
    }

    public final synchronized void startMessageThread() {
        // The listener is created and started only once, because discoveryLoopThread is never
        // cleared in this class. An IOException from BroadcastListener leaves discoveryLoopThread
        // null, so a later call tries again.
        if (discoveryLoopThread == null) {
            try {
                messageThread = new BroadcastListener();
                discoveryLoopThread = new Thread(messageThread);
                discoveryLoopThread.start();
            } catch (IOException e) {
            }
        }
    }

    public final void setPeers(ArrayList<? extends BaseItem> items) {
        // Replaces the peer items in place. scanAndSendApps takes a clone when it starts.
        peers.clear();
        peers.addAll(items);
    }

    /**
     * Host relay, run under the member list's lock. Each member receives every stored list except
     * its own, with the owner named in device2, and then the host's own list. Example: with
     * members A and B and stored lists for both, A gets B's list, B gets A's, and both get the
     * host's list. A stored list whose owner is no longer a member is skipped.
     */
    private void sendPendingFileLists() {
        synchronized (devices) {
            for (int i = 0, len = devices.size(); i < len; i++) {
                Device member = devices.get(i);
                for (String key : pendingFilesByDevice.keySet()) {
                    if (!TextUtils.equals(key, member.uuid)) {
                        // exclude self
                        Device owner = findDeviceByUuid(key);
                        if (owner != null) {
                            ArrayList<AppListMessage.AppInfo> value = pendingFilesByDevice.get(key);
                            AppListMessage appListMessage = new AppListMessage(value);
                            appListMessage.device2 = owner;
                            if (member.connection != null) {
                                member.sendMessage(appListMessage);
                            } else {
                                sendToDevice(member, appListMessage);
                            }
                        }
                    }
                }
            }
            for (int i = 0, len = devices.size(); i < len; i++) {
                Device member = devices.get(i);
                sendCachedFileList(member);
            }
        }
    }

    /**
     * Searches room members only. Package-private so that the share task can find the requester.
     * Returns null when no member has that uuid.
     */
    Device findDeviceByUuid(String uuid) {
        for (int i = 0, len = devices.size(); i < len; i++) {
            Device device = devices.get(i);
            if (TextUtils.equals(uuid, device.uuid)) {
                return device;
            }
        }
        return null;
    }

    @Override
    public final void onMessage(Message msg) {
        // Each case casts msg.obj to the type carried by that bus code.
        switch (msg.what) {
            // a device connected
            case 1: {
                Device d = (Device) msg.obj;
                // Adds the peer without touching the room list, then tells the screen.
                // RoomEventReceiver is not registered for ACTION_NEW_DEVICE.
                addConnectedDevice(d);

                Intent intent = new Intent("ACTION_NEW_DEVICE");
                intent.putExtra("device", d);

                localBroadcastManager.sendBroadcast(intent);

                break;
            }
            case 6: {
                // Drops every pending top-level task, so findTransferFile returns null afterwards.
                synchronized (pendingFileList) {
                    pendingFileList.clear();
                }
                break;
            }
            case 8: {
                Device device = (Device) msg.obj;
                if (device != null) {
                    // Membership is read before removeDeviceConnections marks the device out of
                    // the room, and is written back to the object afterwards, so the disconnect
                    // broadcast shows whether the device had been a member.
                    boolean hadInRoom = containsDevice(devices, device);
                    // Its app lists are dropped so that they are neither shown nor relayed again.
                    pendingFilesByDevice.remove(device.uuid);
                    filesByDevice.remove(device.uuid);
                    removeDeviceConnections(device);
                    device.inRoom = hadInRoom;
                    Intent intent = new Intent("ACTION_DEVICE_DISCONNECT");
                    intent.putExtra("device", device);
                    localBroadcastManager.sendBroadcast(intent);
                }
                break;
            }
            // a message was added to the transfer tasks
            case 10: {
                Message2 message = (Message2) msg.obj;
                if (message instanceof FileTransferItem) {
                    TransProgressItem progress = ((FileTransferItem) message).task;
                    // Registers only tasks without a parent, the same rule addTransferItem
                    // applies.
                    if (progress != null && !progress.hasParent()) {
                        synchronized (pendingFileList) {
                            pendingFileList.add(progress);
                        }
                    }
                }
                break;
            }
            case 11: {
                MessageBus.MessageObj obj = (MessageBus.MessageObj) msg.obj;
                Device device = obj.device;
                if (device != null) {
                    device.readyTransfer = true;
                }
                // The screen is told even when the event carries no device, in which case the
                // device extra is null.
                Intent intent = new Intent("ACTION_DEVICE_CONNECTION_CONFIRM");
                intent.putExtra("device", device);
                localBroadcastManager.sendBroadcast(intent);
                break;
            }
            // a text message was received
            case 24: {
                TextMessage textMessage = (TextMessage) msg.obj;
                if (eventListener != null) {
                    eventListener.onTextMessage(textMessage);
                }
                Device device = textMessage.fromDevice;
                // The host relays the text to every other member, passing the sender as both
                // origin and exclusion so that the sender gets no echo. Because the origin is
                // non-null, no history rows are written.
                if (isHost) {
                    sendTextToDevices(textMessage.content, device, device);
                }
                break;
            }
            // a text channel was opened to a host address
            case 25: {
                TextChannel connection = (TextChannel) msg.obj;
                String ipAddress = connection.hostAddress;
                Device baseDevice = null;
                // Every connected peer and room member on that host gets the channel. baseDevice
                // ends up as the last match, and room members are scanned second, so a room member
                // wins over a connected-peer entry.
                for (Device connectedDevice : connectedDevices) {
                    if (CommonUtils.isSameHost(connectedDevice.address, ipAddress)) {
                        connectedDevice.connection = connection;
                        connectedDevice.connected = true;
                        baseDevice = connectedDevice;
                    }
                }
                for (Device device : devices) {
                    if (CommonUtils.isSameHost(device.address, ipAddress)) {
                        device.connection = connection;
                        device.connected = true;
                        baseDevice = device;
                    }
                }
                if (baseDevice != null && !isHost) {
                    // client sends its app list to the host
                    sendCachedFileList(baseDevice);
                }
                break;
            }
            // an app list was received
            case 27: {
                MessageBus.MessageObj obj = (MessageBus.MessageObj) msg.obj;
                Device device = obj.device;
                AppListMessage appList = (AppListMessage) obj.message;
                // A relayed list names its owner in device2, which replaces the device that
                // delivered it.
                if (appList.device2 != null) {
                    device = appList.device2;
                }
                if (device != null) {
                    // The list is copied so that filtering leaves the message untouched. The host
                    // also stores a second, unfiltered copy for relaying.
                    final ArrayList<AppListMessage.AppInfo> apps = (ArrayList<AppListMessage.AppInfo>) appList.apps.clone();
                    if (isHost) {
                        pendingFilesByDevice.put(device.uuid, (ArrayList<AppListMessage.AppInfo>) apps.clone());
                    }
                    if (cachedFileList == null || cachedFileList.size() == 0) {
                        // Loads the local installed apps on this thread if none are cached, so
                        // that the filter below has something to compare against.
                        cachedFileList = AppUtils.getInstalledAppInfos(context);
                    }
                    // exclude apps of the local device
                    for (int i = 0, len = apps.size(); i < len; i++) {
                        AppListMessage.AppInfo appInfo = apps.get(i);
                        if (cachedFileList.contains(appInfo)) {
                            // After a removal, i and len both step back so that the element
                            // shifted into index i is checked next. Apps are compared with
                            // AppInfo.equals.
                            apps.remove(i);
                            len--;
                            i--;
                        }
                    }
                    // The device is swapped for the manager's own instance with the same uuid,
                    // first from room members and then from connected peers, so a connected-peer
                    // match wins. The stored list is keyed by uuid.
                    for (Device d : devices) {
                        if (d == device || TextUtils.equals(d.uuid, device.uuid)) {
                            device = d;
                        }
                    }

                    for (Device d : connectedDevices) {
                        if (d == device || TextUtils.equals(d.uuid, device.uuid)) {
                            device = d;
                        }
                    }
                    filesByDevice.put(device.uuid, apps);

                    Intent intent = new Intent("ACTION_FIND_OTHERS_APP");
                    intent.putExtra("device", device);
                    intent.putExtra("count", apps.size());

                    localBroadcastManager.sendBroadcast(intent);

                    // After every new list, the host re-sends all stored lists to every member.
                    if (isHost) {
                        sendPendingFileLists();
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Sends to members (host) or connected devices (client) that have a text channel, skipping
     * excludeTarget by uuid; empty text sends nothing. A null device means the text is local, so
     * one history row is written per room member.
     */
    public final void sendTextToDevices(String text, Device device, Device excludeTarget) {
        ArrayList<Device> listTarget = isHost ? devices : connectedDevices;
        for (int i = 0, size = listTarget.size(); i < size; i ++) {
            Device target = listTarget.get(i);
            if (excludeTarget == null || !TextUtils.equals(target.uuid, excludeTarget.uuid)) {
                if (!TextUtils.isEmpty(text) && target.connection != null) {
                    TextMessage textMessage = new TextMessage();
                    textMessage.content = text;
                    if (device != null) {
                        textMessage.fromDevice = device;
                    }
                    target.sendMessage(textMessage);
                }
            }
        }

        // History rows are written even when the text is empty, because only the sending loop
        // checks for empty text.
        if (device == null) {
            for (int i = 0, size = devices.size(); i < size; i++) {
                Device d = devices.get(i);
                TransProgressItem progressItem = new TransProgressItem(text, 1);
                TransferHistoryManager.recordTransfer(context, progressItem, d);
            }
        }
    }

    /**
     * Chooses the route by uuid. If a socket is known, the message gets that connection and joins
     * eventQueue. If not, a host sends nothing. A client reuses or opens a sender thread and
     * queues the message there, except for a file item bound for a peer whose versionCode does not
     * pass VersionCheck.isVersionAbove: that item is not sent, and if it is local its task is
     * deselected.
     */
    public final void sendToDevice(Device to, Message2 message) {
        if (to != null) {
            SocketClient conn = findConnectionFor(deviceConnections, to);
            if (conn != null) {
                message.setConnection(conn);
                eventQueue.offer(message);
            } else if (!isHost) {
                // only non-host devices open sender threads
                ConnectThread sender;
                if (!VersionCheck.isVersionAbove(to.versionCode)
                    && message instanceof FileTransferItem) {
                    FileTransferItem item = (FileTransferItem) message;
                    if (item.isLocal()) {
                        item.task.selected = false;
                    }
                } else {
                    sender = findSenderFor(deviceSenders, to);
                    if (sender == null) {
                        sender = new ConnectThread(to);
                        // A new sender is started at once. The isAlive check below covers a reused
                        // sender, and a start on a finished thread throws and is swallowed.
                        sender.start();
                        deviceSenders.put(to, sender);
                    }
                    try {
                        if (!sender.isAlive()) {
                            sender.start();
                        }
                    } catch (Exception e) {
                    }
                    sender.outgoing.offer(message);
                }
            }
        }
    }

    public final void sendBusyState(Device device, boolean busy) {
        // The peer is marked not ready before the busy flag (1 for busy, 0 otherwise) is sent by
        // the usual route.
        device.readyTransfer = false;
        int what = busy ? 1 : 0;
        BusyMessage message = new BusyMessage(what);
        sendToDevice(device, message);
    }

    /**
     * Opens a text channel to the device and stores it on device.connection right after starting
     * it. A null device or empty address only calls callback.onStop, and only when a callback is
     * given.
     */
    public static void connectDevice(Device device, ActionHandler callback) {
        if (device != null && !TextUtils.isEmpty(device.address)) {
            TextChannel textChannel = new TextChannel(device, callback);
            textChannel.start();
            device.connection = textChannel;
        } else {
            if (callback != null) {
                callback.onStop();
            }
        }
    }

    /**
     * Puts back what snapshotWifiState saved, and does nothing if there is no snapshot. Mobile
     * data is only turned back on, never off. Hotspot and Wi-Fi are toggled only when their
     * current state differs from the saved one, and Wi-Fi that is switched back on is pointed at
     * the saved network id.
     */
    public final void restoreWifiState() {
        if (wifiState != null) {
            if (wifiState.mobileDataEnabled) {
                CommonUtils.setMobileDataEnabled(context, true);
            }
            if (wifiState.hotspotEnabled != HotspotUtil.isHotspotActive(wifiManager)) {
                if (wifiState.hotspotEnabled) {
                    WifiScanner.getInstance().startHotspot(wifiManager, null);
                } else {
                    WifiScanner.getInstance().stopHotspot(wifiManager);
                }
            }
            if (wifiState.wifiEnabled != wifiManager.isWifiEnabled()) {
                WifiUtils.setWifiEnabled(wifiManager, wifiState.wifiEnabled);
                if (wifiState.wifiEnabled) {
                    if (wifiState.connectionInfo != null) {
                        WifiUtils.enableNetworkId(wifiManager, wifiState.connectionInfo.getNetworkId());
                    }
                }
            }
        }
    }

    /**
     * Holder filled by snapshotWifiState. connectionInfo is the WifiInfo as it was when the
     * snapshot was taken.
     */
    public static final class WifiState {
        public boolean mobileDataEnabled;
        public boolean wifiEnabled;
        public WifiInfo connectionInfo;
        public boolean hotspotEnabled;
    }

    public WifiState wifiState;

    public final void snapshotWifiState() {
        // Reuses one holder, so each call overwrites the previous snapshot. Wi-Fi that is still
        // enabling counts as enabled.
        if (wifiState == null) {
            wifiState = new WifiState();
        }
        wifiState.mobileDataEnabled = CommonUtils.isMobileDataEnabled(context);
        wifiState.wifiEnabled = WifiUtils.isWifiEnabledOrEnabling(wifiManager);
        wifiState.connectionInfo = wifiManager.getConnectionInfo();
        wifiState.hotspotEnabled = HotspotUtil.isHotspotActive(wifiManager);
    }

    /**
     * Debounces the host's member-list broadcast. Each call cancels the pending timer message and,
     * on a host with broadcast set, schedules a new one a second out, after which handleMessage
     * repeats it every ten seconds. Three joins within one second therefore produce one broadcast.
     * A call with false, or any call on a client, leaves the timer cancelled. The screen is
     * notified on every call.
     */
    public final void updateMemberState(boolean broadcast) {
        handler.removeMessages(1);
        if (isHost && broadcast) {
            handler.sendEmptyMessageDelayed(1, 1000L);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_ROOM_MEMBER_NUM_CHANGED"));
    }

    public final void sendDeviceInfo(Context context) {
        // Interrupts any running broadcast thread and starts a new one that sends a type 2
        // RoomEventMessage for the local device. If fillJson throws, no new thread is started.
        if (broadcastThread != null) {
            broadcastThread.interrupt();
        }
        try {
            JSONObject jsonObject = new JSONObject();
            RoomEventMessage roomEventMessage = new RoomEventMessage(Device.createLocal(context), 2);
            roomEventMessage.fillJson(jsonObject);
            broadcastThread = new Thread(new BroadcastSender(jsonObject.toString()));
            broadcastThread.start();
        } catch (JSONException e) {
        }
    }

    public final void startDeviceBroadcast(Context context, boolean usingSsid) {
        // Marks the server running and replaces the broadcast thread with one that announces the
        // local device in a type 1 RoomEventMessage. The device is flagged sameNet, and its group
        // flag is taken from usingSsid.
        isServerRunning = true;
        if (broadcastThread != null) {
            broadcastThread.interrupt();
        }
        try {
            JSONObject jsonObject = new JSONObject();
            Device local = Device.createLocal(context);
            local.group = usingSsid;
            local.sameNet = true;
            RoomEventMessage roomEventMessage = new RoomEventMessage(local, 1);
            roomEventMessage.fillJson(jsonObject);
            broadcastThread = new Thread(new BroadcastSender(jsonObject.toString(), 16501, false));
            broadcastThread.start();
        } catch (JSONException e) {
        }
    }

    public final void stopServer() {
        // Stops only the room broadcast thread. The TCP server and the listeners keep running.
        isServerRunning  = false;
        if (broadcastThread != null) {
            broadcastThread.interrupt();
            broadcastThread = null;
        }
    }

    /**
     * Stops the room when the home screen closes: the dispatcher, the TCP server and its clients,
     * every connection, the multicast listeners and the broadcast sender. Bus and receiver
     * registrations are dropped; getInstance initializes again on the next use.
     */
    public final void shutdown() {
        if (sendThread != null) {
            // The dispatcher is flagged to quit and interrupted before any socket is closed.
            sendThread.quit = true;
            sendThread.interrupt();
            sendThread = null;
        }
        cancelWifiTransfer();
        if (discoveryThread != null) {
            TcpServerThread server = discoveryThread;
            // The state is set before the socket is closed, so it is already in place when a
            // blocked accept throws SocketException.
            server.state = 2;
            try {
                if (server.serverSocket != null) {
                    server.serverSocket.close();
                }
            } catch (java.io.IOException e) {
            }
            server.interrupt();
            for (SocketClient client : server.connections.values()) {
                client.close();
            }
            discoveryThread = null;
        }
        // Clears the peer lists, the static queue and the pending tasks, closes the peer sockets
        // and stops the senders.
        stopAllConnections();
        if (heartbeatThread != null) {
            heartbeatThread.running = true;
            heartbeatThread.socket.close();
            heartbeatThread.interrupt();
            heartbeatThread = null;
        }
        if (serverSocketThread != null) {
            serverSocketThread.shutdown();
            serverSocketThread = null;
        }
        stopServer();
        stopMessageThread();
        // Because the bus listener and receiver are unregistered here, getInstance has to run init
        // again to register them.
        MessageBus.unregister(this);
        localBroadcastManager.unregisterReceiver(roomEventReceiver);
        eventListener = null;
        initialized = false;
    }

    public final void closeDeviceSenders(Device filter) {
        // Removes every sender keyed by the same object or uuid from the map only. The threads are
        // neither stopped nor interrupted here, and the next send to that peer creates a new
        // sender.
        if (filter != null) {
            HashSet<Device> devices = new HashSet<Device>(deviceSenders.keySet());
            String itemUuid = filter.uuid;
            for (Device d : devices) {
                if (d == filter || TextUtils.equals(itemUuid, d.uuid)) {
                    deviceSenders.remove(d);
                }
            }
            devices.clear();
        }
    }

    /**
     * Sends the local app list to the device
     */
    private void sendCachedFileList(final Device device) {
        // Only peers whose versionCode is above 128 get the list. A cached list is sent at once.
        // Otherwise the installed apps are loaded on a background task, cached, and sent from
        // onPostExecute if the result is not empty. device2 names this device as the owner, which
        // is how bus code 27 on the receiving side attributes the list.
        if (device.versionCode > 128) {
            if (cachedFileList != null && cachedFileList.size() > 0) {
                AppListMessage appListMessage = new AppListMessage(cachedFileList);
                appListMessage.device2 = Device.createLocal(TheApplication.instance);
                if (device.connection != null) {
                    device.sendMessage(appListMessage);
                } else {
                    sendToDevice(device, appListMessage);
                }
            } else {
                new BackgroundTask() {
                    @Override
                    public final Object doInBackground(Object... args) {
                        return AppUtils.getInstalledAppInfos(((Context[]) args)[0]);
                    }

                    @Override
                    public final void onPostExecute(Object result) {
                        ArrayList<AppListMessage.AppInfo> fileList = (ArrayList<AppListMessage.AppInfo>) result;
                        super.onPostExecute(fileList);
                        cachedFileList = fileList;
                        if (cachedFileList != null && cachedFileList.size() > 0) {
                            AppListMessage appListMessage = new AppListMessage(cachedFileList);
                            appListMessage.device2 = Device.createLocal(TheApplication.instance);
                            if (device.connection != null) {
                                device.sendMessage(appListMessage);
                            } else {
                                sendToDevice(device, appListMessage);
                            }
                        }
                    }
                }.execute(new Context[] {context});
            }
        }
    }

    /**
     * Timer callback: code 1 sends the whole member list to every member and re-arms itself for
     * ten seconds. updateMemberState cancels and restarts this cycle.
     */
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            // periodically broadcast the room members
            case 1:
                sendMessageToAll(new RoomDevicesMessage(devices));
                handler.sendEmptyMessageDelayed(1, 10000L);
                break;
            default:
                break;
        }
    }

    public interface ProgressListener {
        public void onProgress(long curLen);
    }

    /**
     * Screen callbacks, all reached through the optional eventListener. Joins and leaves come from
     * RoomEventReceiver and texts from bus code 24, and shutdown clears the listener.
     */
    public interface DeviceEventListener {
        public void onDeviceJoined(Device device);

        public void onTextMessage(TextMessage message);

        public void onDeviceLeft(Device device);
    }
}
