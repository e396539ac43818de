package com.belvoto.transfer;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvoto.R;
import com.belvoto.transfer.db.TransferHistoryManager;
import com.belvoto.transfer.holder.DeviceItemHolder;
import com.belvoto.transfer.holder.ProgressItemHolder;
import com.belvoto.transfer.message.AppListMessage;
import com.belvoto.transfer.message.BusyMessage;
import com.belvoto.transfer.message.Device;
import com.belvoto.transfer.message.FileTransferItem;
import com.belvoto.transfer.message.Message2;
import com.belvoto.transfer.message.TextMessage;
import com.belvoto.transfer.message.TranslateFinishMessage;
import com.belvoto.transfer.model.TransProgressItem;
import com.belvoto.transfer.network.ChannelServer;
import com.belvoto.transfer.network.SocketClient;
import com.belvoto.transfer.network.TcpServerThread;
import com.belvoto.transfer.utils.AvatarHelper;
import com.belvoto.transfer.utils.ChannelPortCallback;
import com.belvoto.transfer.utils.DeviceRoomManager;
import com.belvoto.transfer.utils.DialogHelper;
import com.belvoto.transfer.utils.HotspotUtil;
import com.belvoto.transfer.utils.IntentHelper;
import com.belvoto.transfer.utils.MessageBus;
import com.belvoto.transfer.utils.RequestApksTask;
import com.belvoto.transfer.utils.SelectionState;
import com.belvoto.transfer.utils.ShareOwnApkThread;
import com.belvoto.transfer.utils.ShareRequestedApksTask;
import com.belvoto.transfer.utils.StatsLogger;
import com.belvoto.transfer.utils.VersionCheck;
import com.belvoto.transfer.utils.WifiScanner;
import com.belvoto.transfer.utils.WifiUtils;
import com.belvoto.transfer.widget.ChooseDeviceDialog;
import com.belvoto.transfer.widget.ChooseOthersAppDialog;
import com.belvoto.transfer.widget.MessageDialog;
import com.belvoto.transfer.widget.RadarView;
import com.belvoto.transfer.widget.RoomMembersDialog;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The transfer room. As sender (from 4 or -1, peers already set) it hosts: TCP server plus LAN
 * broadcast, or a hotspot; as receiver (action "receive") it scans with the radar and joins the
 * tapped device. Connected devices, transfers with their progress and chat texts are listed;
 * leaving closes every connection and room thread and restores Wi-Fi.
 */
public class MainActivity extends BaseActivity implements MessageBus.MessageListener,
        DeviceRoomManager.DeviceEventListener, DeviceRoomManager.ProgressListener,
        RadarView.OnDeviceClickListener, ChooseDeviceDialog.OnDevicesChosenListener,
        ChooseOthersAppDialog.OnAppsSelectedListener {

    private static final int[] BUS_CODES = {1, 2, 3, 4, 5, 6, 7, 9, 10, 12, 13, 14, 15, 17, 18, 19, 22, 26};

    DeviceRoomManager transferManager;
    Dialog pendingDialog;
    int bottomState;
    TextView sendButton;
    View sendIcon;
    View popupTip;

    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;
    private RadarView radarView;
    private TextView titleView;
    private ListView listView;
    private View chatBar;
    private EditText chatInput;
    private final ArrayList<Object> rows = new ArrayList<Object>();
    private final ArrayList<TransProgressItem> progressItems = new ArrayList<TransProgressItem>();
    private RowAdapter adapter;
    private ChannelServer channelServer;
    private RoomMembersDialog membersDialog;
    private Device pendingJoin;
    private Device appsPeer;
    private boolean hosting;
    private boolean left;
    private final HashSet<String> sentTo = new HashSet<String>();
    private final RoomReceiver roomReceiver = new RoomReceiver();
    private final NetworkReceiver networkReceiver = new NetworkReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_transfer_room);
        wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        View root = findViewById(R.id.vRootLayout);
        root.setOnTouchListener(new RoomPopupTipTouchListener(this));
        popupTip = findViewById(R.id.tvPopupTip);
        popupTip.setOnClickListener(this);
        findViewById(R.id.ivBack).setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.tvRoomTitle);
        titleView.setOnClickListener(this);
        radarView = (RadarView) findViewById(R.id.radarView);
        radarView.setOnDeviceClickListener(this);
        listView = (ListView) findViewById(R.id.lvTransfer);
        adapter = new RowAdapter(getLayoutInflater());
        listView.setAdapter(adapter);
        sendButton = (TextView) findViewById(R.id.tvSend);
        sendButton.setOnClickListener(new RoomSendButtonListener(this));
        sendIcon = findViewById(R.id.ivSendIcon);
        chatBar = findViewById(R.id.vChatBar);
        chatInput = (EditText) findViewById(R.id.etChat);
        findViewById(R.id.tvChatSend).setOnClickListener(this);

        transferManager = DeviceRoomManager.getInstance();
        // Wi-Fi and hotspot as they were before the room, restored when leaving it.
        transferManager.snapshotWifiState();
        transferManager.setTransferEnabled(true);
        transferManager.eventListener = this;
        transferManager.progressListener = this;
        transferManager.startMessageThread();
        MessageBus.register(BUS_CODES, this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_NEW_DEVICE");
        filter.addAction("ACTION_DEVICE_DISCONNECT");
        filter.addAction("ACTION_DEVICE_CONNECTION_CONFIRM");
        filter.addAction("ACTION_FIND_OTHERS_APP");
        filter.addAction("ACTION_NEW_DEVICE_IN_WIFI");
        filter.addAction("ACTION_NEW_DEVICE_IN_WIFI_DISAPPEAR");
        filter.addAction("ACTION_REQUEST_SHARE_APP");
        filter.addAction("ACTION_ROOM_MEMBER_NUM_CHANGED");
        LocalBroadcastManager.getInstance(appContext).registerReceiver(roomReceiver, filter);
        IntentFilter networkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        networkFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(networkReceiver, networkFilter);

        // The text-chat server publishes its port through resultCode (ChannelPortCallback).
        channelServer = new ChannelServer(new ChannelPortCallback(transferManager));
        channelServer.start();

        setBottomState(0);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.hasExtra("device")) {
            // Allowed from the web-share screen, which starts this screen before it listens.
            MessageBus.send(22, intent.getSerializableExtra("device"));
        }
        int mediaType = intent.getIntExtra("mediaType", -1);
        int from = intent.getIntExtra("from", 0);
        if (mediaType >= 11 && mediaType <= 14) {
            // A media notification: preselect that page of the picker.
            SelectionState.selectedPosition = mediaType;
            startScanning();
            openFilePicker(5);
        } else if (TextUtils.equals("receive", intent.getStringExtra("action"))) {
            startScanning();
        } else if (from == 4 || from == -1) {
            if (transferManager.hasConnectedDevices()) {
                sendPeers(new ArrayList<Device>(transferManager.connectedDevices));
            } else {
                startHosting();
            }
        } else if (!hosting && radarView.getMode() == 0) {
            startScanning();
        }
    }

    /**
     * Sender side: hosts on the current LAN (server + broadcast), else on a hotspot; without Wi-Fi
     * the user is offered the settings.
     */
    private void startHosting() {
        if (hosting) {
            return;
        }
        hosting = true;
        transferManager.isHost = true;
        transferManager.setDiscoverable(true);
        if (WifiUtils.isOnUnlistedWifi(wifiManager, connectivityManager)
                || !WifiScanner.getInstance().startHotspot(wifiManager, HotspotUtil.getHotspotName(appContext))) {
            transferManager.startServer();
            transferManager.startDeviceBroadcast(appContext, false);
            if (!wifiManager.isWifiEnabled()) {
                showWifiDialog();
            }
        } else {
            transferManager.startServer();
        }
        radarView.setMode(2);
        titleView.setText(R.string.transfer_room_waiting);
    }

    /**
     * Receiver side: the radar lists devices broadcasting on this LAN and nearby TShare hotspots.
     */
    private void startScanning() {
        WifiScanner scanner = WifiScanner.getInstance();
        scanner.startMonitoring(appContext);
        radarView.setMode(1);
        titleView.setText(R.string.transfer_room_searching);
        if (transferManager.messageThread != null) {
            ArrayList<Device> known;
            synchronized (transferManager.messageThread.devices) {
                known = new ArrayList<Device>(transferManager.messageThread.devices);
            }
            for (Device device : known) {
                radarView.addDevice(device);
            }
        }
        addNearbyHotspots();
    }

    private void addNearbyHotspots() {
        for (String ssid : new ArrayList<String>(WifiScanner.getInstance().nearbySsids)) {
            Device device = IntentHelper.parseTShareName(ssid);
            if (device != null) {
                radarView.addDevice(device);
            }
        }
    }

    // RadarView.OnDeviceClickListener

    @Override
    public void onClickAddFriendAvatar() {
        startHosting();
    }

    @Override
    public void onClickDevice(Device device) {
        if (transferManager.containsConnectedDevice(device)) {
            new RoomDeviceClickListener(this, device).onClick(radarView);
            return;
        }
        radarView.setConnectingSender(device);
        if (device.sameNet) {
            transferManager.connectWifi(wifiManager, device, true);
        } else if (WifiUtils.isConnectedToSsid(wifiManager, connectivityManager, device.ssid)) {
            transferManager.connectWifi(wifiManager, device, true);
        } else {
            // Joins the sender's open hotspot; NetworkReceiver connects once it is up.
            pendingJoin = device;
            WifiUtils.enableWifi(wifiManager);
            WifiUtils.connectOpenNetwork(wifiManager, device.ssid);
        }
    }

    // MessageBus.MessageListener (kept apart from any SafeHandler callback)

    @Override
    public void onMessage(Message msg) {
        if (left) {
            return;
        }
        switch (msg.what) {
            case 1: // a peer introduced itself on a socket
                onDeviceConnected((Device) msg.obj);
                break;
            case 2: // the peer is ready to receive
            case 12: // our outgoing socket is connected
                updateTitle();
                break;
            case 3: { // an incoming file or folder
                FileTransferItem item = (FileTransferItem) msg.obj;
                addProgressRow(item.task);
                break;
            }
            case 4: // progress
            case 5: // an item is done
                adapter.notifyDataSetChanged();
                break;
            case 6: { // the sender's summary of a finished batch
                TranslateFinishMessage finish = (TranslateFinishMessage) ((MessageBus.MessageObj) msg.obj).message;
                addRow(getString(R.string.transfer_room_received_summary, finish.summary));
                break;
            }
            case 7: { // the peer refused: busy or room full
                MessageBus.MessageObj obj = (MessageBus.MessageObj) msg.obj;
                BusyMessage busy = (BusyMessage) obj.message;
                if (busy != null && busy.type != 0) {
                    radarView.clearConnecting();
                    // A refused join ends the link; its reader then reports the loss (bus 8).
                    transferManager.onDeviceLost(obj.device);
                    showInfoDialog(getString(R.string.transfer_room_peer_busy));
                }
                break;
            }
            case 9: // the peer said it disconnects
            case 18: { // the peer asks to leave
                Device device = (Device) msg.obj;
                if (device != null) {
                    // The closed socket then reports the loss (ACTION_DEVICE_DISCONNECT).
                    transferManager.closeConnection(device);
                }
                break;
            }
            case 10: { // outgoing messages for the first target of scanAndSendApps
                Message2 message = (Message2) msg.obj;
                if (message instanceof FileTransferItem) {
                    TransProgressItem task = ((FileTransferItem) message).task;
                    if (task != null && !task.hasParent()) {
                        addProgressRow(task);
                    }
                }
                transferManager.sendToDevice(message.device, message);
                break;
            }
            case 13: // could not connect
                pendingJoin = null;
                radarView.clearConnecting();
                Toast.makeText(appContext, R.string.tshare_home_toast_connection_failed, Toast.LENGTH_SHORT).show();
                break;
            case 14: // sending failed
            case 15: // receiving failed
                adapter.notifyDataSetChanged();
                Toast.makeText(appContext, R.string.transfer_room_transfer_failed, Toast.LENGTH_SHORT).show();
                break;
            case 17: // no TCP port free
                Toast.makeText(appContext, R.string.transfer_room_transfer_failed, Toast.LENGTH_SHORT).show();
                break;
            case 19: // a batch went out
                if (msg.obj instanceof TranslateFinishMessage) {
                    addRow(getString(R.string.transfer_room_sent_summary, ((TranslateFinishMessage) msg.obj).summary));
                }
                break;
            case 22: { // allowed from the web-share screen
                Device device = (Device) msg.obj;
                transferManager.sendBusyState(device, false);
                transferManager.addRoomDevice(device);
                transferManager.updateMemberState(true);
                onDeviceConnected(device);
                break;
            }
            case 26: { // the text channel closed
                Device device = (Device) msg.obj;
                if (device != null) {
                    device.connection = null;
                }
                break;
            }
        }
    }

    private void onDeviceConnected(Device device) {
        if (device == null) {
            return;
        }
        pendingJoin = null;
        if (transferManager.isHost) {
            transferManager.addRoomDevice(device);
            transferManager.updateMemberState(true);
        } else if (device.connection == null && device.textChannelPort > 0) {
            DeviceRoomManager.connectDevice(device, null);
        }
        radarView.setMode(3);
        listView.setVisibility(View.VISIBLE);
        chatBar.setVisibility(View.VISIBLE);
        setBottomState(1);
        updateTitle();
        if (!VersionCheck.isVersionAbove(device.versionCode)) {
            showOldVersionDialog(device);
        } else if (hosting && !transferManager.peers.isEmpty() && sentTo.add(device.uuid)) {
            // The sender sends what was picked to each device that joins, once.
            ArrayList<Device> to = new ArrayList<Device>();
            to.add(device);
            sendPeers(to);
        }
    }

    private void onDeviceGone(Device device) {
        radarView.removeDevice(device);
        addRow(getString(R.string.transfer_room_device_left, device.name));
        Intent intent = new Intent("ACTION_DISCONNECT");
        intent.putExtra("extra_name", device.name);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        if (!transferManager.hasConnectedDevices()) {
            setBottomState(0);
            radarView.setMode(hosting ? 2 : 1);
        }
        updateTitle();
    }

    private void updateTitle() {
        int count = transferManager.connectedDevices.size();
        if (count > 0) {
            titleView.setText(getString(R.string.transfer_room_connected_x, count));
        } else {
            titleView.setText(hosting ? R.string.transfer_room_waiting : R.string.transfer_room_searching);
        }
        if (membersDialog != null && membersDialog.isShowing()) {
            membersDialog.refreshDevices();
        }
    }

    private void sendPeers(ArrayList<Device> devices) {
        if (transferManager.peers.isEmpty()) {
            showNothingPickedDialog();
            return;
        }
        transferManager.scanAndSendApps(appContext, devices);
    }

    private void addProgressRow(TransProgressItem task) {
        if (task != null && !progressItems.contains(task)) {
            progressItems.add(task);
            rows.add(task);
            adapter.notifyDataSetChanged();
            listView.setSelection(rows.size() - 1);
        }
    }

    private void addRow(Object row) {
        rows.add(row);
        adapter.notifyDataSetChanged();
        listView.setSelection(rows.size() - 1);
    }

    // DeviceRoomManager.DeviceEventListener

    @Override
    public void onDeviceJoined(Device device) {
        updateTitle();
    }

    @Override
    public void onTextMessage(TextMessage message) {
        runOnUiThread(new RoomTextMessageTask(this, message));
    }

    @Override
    public void onDeviceLeft(Device device) {
        updateTitle();
    }

    // DeviceRoomManager.ProgressListener

    @Override
    public void onProgress(long curLen) {
        // Called on the transfer threads; each item's own progress reaches the list on bus 4.
    }

    // ChooseDeviceDialog.OnDevicesChosenListener

    @Override
    public void onChosen(ArrayList<Device> chosen) {
        sendPeers(chosen);
    }

    // ChooseOthersAppDialog.OnAppsSelectedListener

    @Override
    public void onAppsSelected(Device recipient, ArrayList<AppListMessage.AppInfo> apps) {
        new Thread(new RequestApksTask(transferManager, recipient, apps)).start();
    }

    final void handleTextMessage(TextMessage message) {
        if (message != null && !left) {
            Device from = message.fromDevice;
            addRow(new TextRow(false, (from != null ? from.name + ": " : "") + message.content));
            // Recorded under the sending device, as the sender records its own (type 1).
            TransferHistoryManager.recordTransfer(appContext, new TransProgressItem(message.content, 2), from);
        }
    }

    /**
     * Texts go to every member of the room (sendTextToDevices), so this only opens the input.
     */
    final void openDeviceChat(Device device) {
        chatBar.setVisibility(View.VISIBLE);
        chatInput.requestFocus();
    }

    private void sendChat() {
        String text = chatInput.getText().toString().trim();
        if (!TextUtils.isEmpty(text)) {
            transferManager.sendTextToDevices(text, null, null);
            chatInput.setText("");
            addRow(new TextRow(true, text));
        }
    }

    final void openFilePicker(int requestCode) {
        Intent intent = new Intent(this, PickTransferFileActivity.class);
        intent.putExtra("from", requestCode);
        startActivityForResult(intent, requestCode);
    }

    final void startActivityByAction(String action, int requestCode) {
        try {
            startActivityForResult(new Intent(action), requestCode);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4 || requestCode == 5) {
            if (resultCode != RESULT_OK || transferManager.peers.isEmpty()) {
                return;
            }
            ArrayList<Device> targets = transferManager.isHost
                    ? transferManager.devices : transferManager.connectedDevices;
            if (targets.size() > 1) {
                ChooseDeviceDialog dialog = new ChooseDeviceDialog(this, this);
                dialog.show();
            } else if (targets.size() == 1) {
                sendPeers(new ArrayList<Device>(targets));
            } else {
                startHosting();
            }
        } else if (requestCode == 14 || requestCode == 15) {
            if (wifiManager.isWifiEnabled() && hosting) {
                transferManager.startDeviceBroadcast(appContext, false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                onBackPressed();
                break;
            case R.id.tvRoomTitle:
                if (transferManager.hasConnectedDevices()) {
                    membersDialog = new RoomMembersDialog(this);
                    membersDialog.show();
                }
                break;
            case R.id.tvChatSend:
                sendChat();
                break;
            case R.id.tvPopupTip:
                dismissPopupTip();
                if (appsPeer != null) {
                    ChooseOthersAppDialog dialog = new ChooseOthersAppDialog(this, this);
                    dialog.peer = appsPeer;
                    showDialog(dialog);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (transferManager.hasConnectedDevices()) {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setMessage(R.string.transfer_room_exit_confirm)
                    .setLeftButton(R.string.cancel, null)
                    .setRightButton(R.string.exit, new RoomExitConfirmListener(this));
            dialog.setOnDismissListener(new RoomExitDialogDismissListener(this));
            showDialog(dialog);
        } else {
            exitIfNeeded();
        }
    }

    private void showDialog(Dialog dialog) {
        if (pendingDialog != null && pendingDialog.isShowing()) {
            pendingDialog.dismiss();
        }
        pendingDialog = dialog;
        if (!isFinishing()) {
            dialog.show();
        }
    }

    private void showInfoDialog(String message) {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(message).setRightButton(android.R.string.ok, new RoomInfoDialogOkListener(this));
        showDialog(dialog);
    }

    final void dismissInfoDialog() {
        if (pendingDialog != null) {
            pendingDialog.dismiss();
        }
    }

    private void showWifiDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(R.string.transfer_room_no_wifi)
                .setLeftButton(R.string.tool_wifi_switch, new RoomWirelessSettingsListener(this))
                .setRightButton(R.string.transfer_room_wifi_settings, new RoomWifiSettingsListener(this));
        dialog.setOnDismissListener(new RoomWifiDialogDismissListener(this));
        showDialog(dialog);
    }

    private void showNothingPickedDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(R.string.transfer_room_nothing_picked)
                .setRightButton(R.string.transfer_room_pick, new RoomPickFilesListener(this));
        dialog.setOnDismissListener(new RoomNothingPickedDismissListener(this));
        showDialog(dialog);
    }

    private void showOldVersionDialog(Device device) {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(getString(R.string.transfer_room_old_version, device.name))
                .setLeftButton(R.string.transfer_room_disconnect, new RoomDisconnectListener(this, device))
                .setRightButton(R.string.transfer_room_send_app, new RoomSendAppListener(this, device));
        dialog.setOnCancelListener(new RoomCancelDisconnectListener(this, device));
        showDialog(dialog);
    }

    final void dismissPopupTip() {
        popupTip.setVisibility(View.GONE);
    }

    /**
     * 0: nothing connected, send bar hidden; 1: connected, the send bar slides in.
     */
    private void setBottomState(int state) {
        View bar = findViewById(R.id.vSendBar);
        if (state == bottomState && bar.getVisibility() == (state == 1 ? View.VISIBLE : View.GONE)) {
            return;
        }
        bottomState = state;
        if (state == 1) {
            sendIcon.setVisibility(View.VISIBLE);
            AlphaAnimation show = new AlphaAnimation(0f, 1f);
            show.setDuration(300);
            show.setAnimationListener(new RoomSendBarRevealListener(this, bar));
            bar.startAnimation(show);
            bar.animate().alpha(1f).setDuration(300).setListener(new RoomSendButtonResetListener(this));
        } else {
            bar.setVisibility(View.GONE);
        }
    }

    /**
     * Leaves the room: tells the LAN, closes every connection and room thread, restores Wi-Fi and
     * lets the picker know, then finishes.
     */
    final void exitIfNeeded() {
        leaveRoom();
        finish();
    }

    private void leaveRoom() {
        if (left) {
            return;
        }
        left = true;
        DeviceRoomManager manager = transferManager;
        manager.stopServer();
        // Announces the leave on the LAN (its own short-lived thread).
        manager.sendDeviceInfo(appContext);
        ArrayList<Device> members = new ArrayList<Device>(manager.connectedDevices);
        members.addAll(manager.devices);
        for (Device device : members) {
            if (device.connection != null) {
                device.connection.close();
                device.connection = null;
            }
        }
        manager.stopAllConnections();
        manager.cancelWifiTransfer();
        manager.stopMessageThread();
        manager.setTransferEnabled(false);
        manager.isHost = false;
        if (manager.discoveryThread != null) {
            TcpServerThread server = manager.discoveryThread;
            server.state = 2;
            for (SocketClient client : server.connections.values()) {
                client.close();
            }
            server.connections.clear();
            try {
                if (server.serverSocket != null) {
                    server.serverSocket.close();
                }
            } catch (Exception e) {
            }
            server.interrupt();
            manager.discoveryThread = null;
        }
        if (manager.heartbeatThread != null) {
            manager.heartbeatThread.running = true;
            manager.heartbeatThread.socket.close();
            manager.heartbeatThread.interrupt();
            manager.heartbeatThread = null;
        }
        if (manager.serverSocketThread != null) {
            manager.serverSocketThread.shutdown();
            manager.serverSocketThread = null;
        }
        if (channelServer != null) {
            channelServer.shutdown();
            channelServer = null;
        }
        // Turns a hotspot we started back off and Wi-Fi back on, as snapshotted on entry.
        manager.restoreWifiState();
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("ACTION_DISCONNECT"));
        new RoomExitStatsThread(this, new ArrayList<TransProgressItem>(progressItems),
                new StatsLogger.EventBuilder("event_transfer_room_exit")).start();
    }

    @Override
    protected void onDestroy() {
        leaveRoom();
        MessageBus.unregister(this);
        if (transferManager.eventListener == this) {
            transferManager.eventListener = null;
        }
        if (transferManager.progressListener == this) {
            transferManager.progressListener = null;
        }
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(roomReceiver);
        unregisterReceiver(networkReceiver);
        if (pendingDialog != null) {
            DialogHelper.clearDialogListeners(pendingDialog);
            pendingDialog.dismiss();
        }
        radarView.clearPopup();
        radarView.setScanActive(false);
        radarView.handler.detach();
        radarView.relayoutWorker.quit();
        super.onDestroy();
    }

    private final class RoomReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (left) {
                return;
            }
            String action = intent.getAction();
            Device device = (Device) intent.getSerializableExtra("device");
            if ("ACTION_NEW_DEVICE_IN_WIFI".equals(action)) {
                if (device != null && !transferManager.isHost && radarView.getMode() == 1) {
                    radarView.addDevice(device);
                }
            } else if ("ACTION_NEW_DEVICE_IN_WIFI_DISAPPEAR".equals(action)) {
                if (device != null && radarView.getMode() != 3) {
                    radarView.removeDevice(device);
                }
            } else if ("ACTION_DEVICE_DISCONNECT".equals(action)) {
                if (device != null) {
                    onDeviceGone(device);
                }
            } else if ("ACTION_DEVICE_CONNECTION_CONFIRM".equals(action)) {
                updateTitle();
            } else if ("ACTION_ROOM_MEMBER_NUM_CHANGED".equals(action)) {
                updateTitle();
            } else if ("ACTION_FIND_OTHERS_APP".equals(action)) {
                // Offers the peer's apps in the tip; tapping it opens the choice.
                int count = intent.getIntExtra("count", 0);
                if (device != null && count > 0) {
                    appsPeer = device;
                    ((TextView) popupTip).setText(getString(R.string.room_get_others_apk_desc_he_has_x_apps, count));
                    popupTip.setVisibility(View.VISIBLE);
                }
            } else if ("ACTION_REQUEST_SHARE_APP".equals(action)) {
                int type = intent.getIntExtra("type", -1);
                Device from = (Device) intent.getSerializableExtra("from");
                if (from == null) {
                    from = device;
                }
                if (type == 3) {
                    ArrayList<String> packages = (ArrayList<String>) intent.getSerializableExtra("data");
                    if (packages != null && from != null) {
                        new Thread(new ShareRequestedApksTask(transferManager, appContext, packages, from)).start();
                    }
                } else if ((type == 0 || type == 1) && from != null) {
                    new ShareOwnApkThread(transferManager, appContext, from).start();
                }
            }
        }
    }

    /**
     * Shows nearby hotspots after each scan (read once WifiScanner has taken the results), and
     * joins the tapped hotspot's sender once Wi-Fi is connected to it.
     */
    private final class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                if (!left && radarView.getMode() == 1) {
                    radarView.post(new Runnable() {
                        @Override
                        public void run() {
                            addNearbyHotspots();
                        }
                    });
                }
                return;
            }
            Device device = pendingJoin;
            if (device != null && !left
                    && WifiUtils.isConnectedToSsid(wifiManager, connectivityManager, device.ssid)) {
                pendingJoin = null;
                transferManager.connectWifi(wifiManager, device, true);
            }
        }
    }

    static final class TextRow {
        final boolean self;
        final String text;

        TextRow(boolean self, String text) {
            this.self = self;
            this.text = text;
        }
    }

    /**
     * Rows: TransProgressItem (sent flags 3, received flags 4), TextRow (chat) or String (event).
     */
    private final class RowAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        RowAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 5;
        }

        @Override
        public int getItemViewType(int position) {
            Object row = rows.get(position);
            if (row instanceof TransProgressItem) {
                return ((TransProgressItem) row).flags == 3 ? 0 : 1;
            }
            if (row instanceof TextRow) {
                return ((TextRow) row).self ? 2 : 3;
            }
            return 4;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);
            Object row = rows.get(position);
            View view = convertView;
            if (view == null) {
                switch (viewType) {
                    case 0:
                        view = inflater.inflate(R.layout.item_trans_send, parent, false);
                        view.setTag(new ProgressItemHolder(view));
                        break;
                    case 1:
                        view = inflater.inflate(R.layout.item_trans_receive, parent, false);
                        view.setTag(new ProgressItemHolder(view));
                        break;
                    case 2:
                        view = inflater.inflate(R.layout.item_msg_send, parent, false);
                        view.setTag(new DeviceItemHolder(view));
                        break;
                    case 3:
                        view = inflater.inflate(R.layout.item_msg_receive, parent, false);
                        view.setTag(new DeviceItemHolder(view));
                        break;
                    default:
                        view = inflater.inflate(R.layout.item_msg_event, parent, false);
                        view.setTag(view.findViewById(R.id.tvItemContent));
                        break;
                }
            }
            if (viewType <= 1) {
                TransProgressItem item = (TransProgressItem) row;
                ProgressItemHolder holder = (ProgressItemHolder) view.getTag();
                if (item.iconDrawable != null) {
                    holder.iconView.setImageDrawable(item.iconDrawable);
                } else if (item.iconRes > 0) {
                    holder.iconView.setImageResource(item.iconRes);
                }
                holder.nameView.setText(item.title);
                holder.sizeView.setText(item.sizeStr);
                holder.progressBar.setProgress(item.progress);
                holder.progressTextView.setText(item.selected ? getString(R.string.transfer_room_transfer_failed)
                        : item.progress >= 100 && item.textRes > 0 ? getString(item.textRes) : item.progress + "%");
                Device peer = item.detail != null ? item.detail : item.device != null ? item.device.source : null;
                holder.avatarView.setImageResource(viewType == 0 ? AvatarHelper.getAvatar(appContext)
                        : AvatarHelper.getAvatarRes(peer != null ? peer.photo : 0));
            } else if (viewType <= 3) {
                DeviceItemHolder holder = (DeviceItemHolder) view.getTag();
                holder.contentView.setText(((TextRow) row).text);
                holder.avatarView.setImageResource(viewType == 2 ? AvatarHelper.getAvatar(appContext)
                        : AvatarHelper.getAvatarRes(0));
            } else {
                ((TextView) view.getTag()).setText(String.valueOf(row));
            }
            return view;
        }
    }
}
