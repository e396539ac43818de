package com.belvoto.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.transfer.db.TransferHistoryContentProvider;
import com.belvoto.transfer.message.Device;
import com.belvoto.transfer.model.FileItem;
import com.belvoto.transfer.utils.DeviceRoomManager;
import com.belvoto.transfer.widget.ChooseOthersAppDialog;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The receiver's room against a plain Java sender on 127.0.0.1:11524 speaking the wire protocol:
 * the tapped sender is joined, its files (one of them empty) arrive under T Share/File, are
 * listed and recorded, and leaving closes the link so the sender sees it. As sender, the room
 * hosts and sends what was picked to the plain Java receiver that joins. App lists go both ways
 * over the text channel, a chosen app is requested and a requested APK is sent; a peer that goes
 * silent is dropped by the heartbeat and shown as left. A busy peer's link is closed and the
 * peer left out of the room; a received chat text is recorded in history under its sender.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TransferRealSleepClock.class)
public class TransferRoomTest {
    private ServerSocket server;
    private Socket link;
    private ActivityController<MainActivity> controller;

    private static void writeFile(OutputStream out, String name, String id, byte[] body) throws Exception {
        byte[] json = ("{\"name\":\"" + name + "\",\"title\":\"" + name + "\",\"size\":" + body.length + ",\"id\":\"" + id
                + "\",\"type\":16,\"from\":{\"name\":\"Sender\",\"uuid\":\"sender-uuid\"}}").getBytes("UTF-8");
        ByteBuffer frame = ByteBuffer.allocate(28 + json.length + body.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.put(new byte[] {'T', 'S', 'H', 'A'}).putInt(12 + json.length).putInt(102).put(json)
                .putLong(body.length).putLong(0).put(body);
        out.write(frame.array());
        out.flush();
    }

    private void idle(int rounds) throws Exception {
        for (int i = 0; i < rounds; i++) {
            // Advances the clock too, so view frames run and their sync barrier lifts.
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    /** Reads one frame as {type, json}; a file frame's body (after its thumbnail) lands in body[0]. */
    static Object[] readFrame(DataInputStream in, byte[][] body) throws Exception {
        byte[] head = new byte[12];
        in.readFully(head);
        ByteBuffer header = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
        int type = header.getInt(8);
        byte[] json = new byte[header.getInt(4) - 12];
        in.readFully(json);
        long extraLength = Long.reverseBytes(in.readLong());
        if (type == 102) {
            in.skipBytes((int) Long.reverseBytes(in.readLong()));
            body[0] = new byte[(int) extraLength];
            in.readFully(body[0]);
        } else {
            in.skipBytes((int) extraLength);
        }
        return new Object[] {type, new String(json, "UTF-8")};
    }

    /** Idles the room until the peer has bytes to read on that stream. */
    private void awaitData(InputStream in) throws Exception {
        for (int i = 0; i < 200 && in.available() == 0; i++) {
            idle(1);
        }
    }

    /** The room (receive mode) joins the plain peer on 11524, which offers its text channel port. */
    private MainActivity joinPeer(String uuid, int textPort) throws Exception {
        server = new ServerSocket(11524);
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("action", "receive")).setup();
        MainActivity room = controller.get();
        Device sender = new Device("Sender", 1);
        sender.uuid = uuid;
        sender.address = "127.0.0.1";
        sender.sameNet = true;
        room.onClickDevice(sender);
        link = server.accept();
        link.setSoTimeout(10000);
        assertEquals(101, readFrame(new DataInputStream(link.getInputStream()), null)[0]);
        TransferHandshakeTest.writeFrame(link.getOutputStream(), 101, "{\"name\":\"Sender\",\"uuid\":\"" + uuid
                + "\",\"sameNet\":true,\"version\":145,\"versionCode\":145,\"port\":" + textPort + "}");
        return room;
    }

    /** The room opens the peer's text channel once it has seen the peer (bus 1, main looper). */
    private Socket acceptTextChannel(ServerSocket chat) throws Exception {
        chat.setSoTimeout(100);
        Socket text = null;
        for (int i = 0; i < 100 && text == null; i++) {
            try {
                text = chat.accept();
            } catch (java.net.SocketTimeoutException notYet) {
                idle(1);
            }
        }
        chat.close();
        text.setSoTimeout(10000);
        return text;
    }

    @Before
    public void pauseFrames() {
        // The radar's sweep animation never ends; frames then run only as the clock advances.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null && !controller.get().isDestroyed()) {
            controller.destroy();
        }
        if (link != null) {
            link.close();
        }
        if (server != null) {
            server.close();
        }
        // The room's own app list is kept for the process; each test starts with none.
        DeviceRoomManager.getInstance().cachedFileList = null;
    }

    @Test
    public void receiverJoinsSenderGetsFilesAndLeaves() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new ServerSocket(11524);
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("action", "receive")).setup();
        MainActivity room = controller.get();

        // The sender as the LAN broadcast listener reports it.
        Device sender = new Device("Sender", 1);
        sender.uuid = "sender-uuid";
        sender.address = "127.0.0.1";
        sender.sameNet = true;
        LocalBroadcastManager.getInstance(room).sendBroadcast(
                new Intent("ACTION_NEW_DEVICE_IN_WIFI").putExtra("device", sender));
        idle(5);
        room.onClickDevice(sender);

        link = server.accept();
        link.setSoTimeout(5000);
        assertEquals(101, TransferHandshakeTest.readType(link.getInputStream()));
        TransferHandshakeTest.writeFrame(link.getOutputStream(), 101,
                "{\"name\":\"Sender\",\"uuid\":\"sender-uuid\",\"sameNet\":true,\"version\":145,\"versionCode\":145}");
        byte[] data = new byte[6000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        writeFile(link.getOutputStream(), "room-empty.txt", "e1", new byte[0]);
        writeFile(link.getOutputStream(), "room-data.bin", "d1", data);
        TransferHandshakeTest.writeFrame(link.getOutputStream(), 106, "{\"summary\":\"2 files\"}");

        File dir = new File(Environment.getExternalStorageDirectory(), "T Share/File");
        File got = new File(dir, "room-data.bin");
        for (int i = 0; i < 100 && !(got.exists() && got.length() == data.length); i++) {
            idle(1);
        }
        idle(10);
        assertEquals(0, new File(dir, "room-empty.txt").length());
        assertArrayEquals(data, Files.readAllBytes(got.toPath()));
        ListView list = (ListView) room.findViewById(R.id.lvTransfer);
        assertTrue(list.getAdapter().getCount() >= 3);
        Cursor rows = room.getContentResolver().query(TransferHistoryContentProvider.CONTENT_URI,
                new String[] {"title"}, "send=0", null, null);
        assertEquals(2, rows.getCount());
        rows.close();

        // Leaving closes the link: the sender reads the end of the stream.
        room.exitIfNeeded();
        InputStream in = link.getInputStream();
        int read = 0;
        try {
            while (read >= 0) {
                read = in.read();
            }
        } catch (java.net.SocketException closed) {
            read = -1;
        }
        assertEquals(-1, read);
        assertTrue(room.isFinishing());
        // The exit's stats thread runs at background priority; the screen's thread keeps its own.
        assertEquals(Process.THREAD_PRIORITY_DEFAULT, Process.getThreadPriority(Process.myTid()));
    }

    @Test
    public void busySenderIsReportedAndLeftOutOfTheRoom() throws Exception {
        server = new ServerSocket(11524);
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("action", "receive")).setup();
        MainActivity room = controller.get();
        Device sender = new Device("Sender", 1);
        sender.uuid = "busy-uuid";
        sender.address = "127.0.0.1";
        sender.sameNet = true;
        room.onClickDevice(sender);

        link = server.accept();
        link.setSoTimeout(10000);
        TransferHandshakeTest.writeFrame(link.getOutputStream(), 109, "{\"type\":1}");
        for (int i = 0; i < 100 && room.pendingDialog == null; i++) {
            idle(1);
        }
        assertTrue(room.pendingDialog.isShowing());
        // The refused link is closed and the peer is out of the room: the title searches again.
        TextView title = (TextView) room.findViewById(R.id.tvRoomTitle);
        String searching = room.getString(R.string.transfer_room_searching);
        for (int i = 0; i < 100 && !searching.equals(title.getText().toString()); i++) {
            idle(1);
        }
        assertEquals(searching, title.getText().toString());
        assertTrue(room.transferManager.devices.isEmpty());
        assertTrue(room.transferManager.connectedDevices.isEmpty());
        byte[] rest = new byte[4096];
        while (link.getInputStream().read(rest) >= 0) {
            continue;
        }
    }

    /** With no hotspot to be had, the sender hosts on the LAN and Wi-Fi stays on as it was. */
    @Test
    public void senderWithoutAHotspotKeepsWifiOn() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        DeviceRoomManager.getInstance().setPeers(new ArrayList<FileItem>());
        controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("from", 4)).setup();
        idle(2);
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void senderSendsPickedFilesToTheDeviceThatJoins() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File picked = new File(Environment.getExternalStorageDirectory(), "picked.bin");
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 3);
        }
        Files.write(picked.toPath(), data);
        ArrayList<FileItem> peers = new ArrayList<FileItem>();
        peers.add(new FileItem(picked));
        DeviceRoomManager.getInstance().setPeers(peers);
        controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("from", 4)).setup();

        for (int i = 0; i < 50 && link == null; i++) {
            try {
                link = new Socket("127.0.0.1", 11524);
            } catch (Exception e) {
                idle(1);
            }
        }
        link.setSoTimeout(5000);
        TransferHandshakeTest.writeFrame(link.getOutputStream(), 101,
                "{\"name\":\"Receiver\",\"uuid\":\"receiver-uuid\",\"sameNet\":true,\"version\":145,\"versionCode\":145}");
        TransferHandshakeTest.writeFrame(link.getOutputStream(), 110, "");
        java.io.DataInputStream in = new java.io.DataInputStream(link.getInputStream());
        byte[] received = null;
        for (int frames = 0; frames < 20; frames++) {
            idle(2);
            byte[] head = new byte[12];
            in.readFully(head);
            ByteBuffer header = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
            int length = header.getInt(4);
            int type = header.getInt(8);
            byte[] json = new byte[length - 12];
            in.readFully(json);
            byte[] extra = new byte[8];
            in.readFully(extra);
            long extraLength = ByteBuffer.wrap(extra).order(ByteOrder.LITTLE_ENDIAN).getLong();
            if (type == 102) {
                in.readFully(extra);
                in.skipBytes((int) ByteBuffer.wrap(extra).order(ByteOrder.LITTLE_ENDIAN).getLong());
                received = new byte[(int) extraLength];
                in.readFully(received);
                assertTrue(new String(json, "UTF-8").contains("\"name\":\"picked.bin\""));
            } else {
                in.skipBytes((int) extraLength);
            }
            if (type == 106) {
                break;
            }
        }
        assertArrayEquals(data, received);
    }

    @Test
    public void appListsAreExchangedAndRequestedApkIsSent() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File apk = new File(getClass().getResource("/webnet/other-146.apk").toURI());
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.other";
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = "com.example.other";
        installed.applicationInfo.sourceDir = apk.getPath();
        installed.applicationInfo.nonLocalizedLabel = "Other";
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        ServerSocket chat = new ServerSocket(0);
        MainActivity room = joinPeer("apps-uuid", chat.getLocalPort());
        Socket text = acceptTextChannel(chat);
        try {
            // The room sends its own app list on the text channel.
            DataInputStream textIn = new DataInputStream(text.getInputStream());
            awaitData(textIn);
            Object[] frame = readFrame(textIn, null);
            assertEquals(117, frame[0]);
            assertTrue(((String) frame[1]).contains("\"packageName\":\"com.example.other\""));

            // The peer's list (one app, no icon) shows as the tip; the chosen app is requested.
            byte[] json = ("{\"data\":[{\"name\":\"Game\",\"packageName\":\"com.peer.game\",\"versionCode\":3}],"
                    + "\"device\":{\"name\":\"Sender\",\"uuid\":\"apps-uuid\",\"versionCode\":145}}").getBytes("UTF-8");
            ByteBuffer list = ByteBuffer.allocate(28 + json.length).order(ByteOrder.LITTLE_ENDIAN);
            list.put(new byte[] {'T', 'S', 'H', 'A'}).putInt(12 + json.length).putInt(117).put(json)
                    .putLong(8).putLong(0);
            text.getOutputStream().write(list.array());
            TextView tip = (TextView) room.findViewById(R.id.tvPopupTip);
            String offer = room.getString(R.string.room_get_others_apk_desc_he_has_x_apps, 1);
            for (int i = 0; i < 100 && !offer.equals(tip.getText().toString()); i++) {
                idle(1);
            }
            assertEquals(offer, tip.getText().toString());
            tip.performClick();
            idle(2);
            ChooseOthersAppDialog dialog = (ChooseOthersAppDialog) room.pendingDialog;
            GridView grid = (GridView) dialog.findViewById(R.id.vAppsGV);
            grid.performItemClick(null, 0, 0);
            dialog.findViewById(R.id.tvGet).performClick();
            awaitData(textIn);
            frame = readFrame(textIn, null);
            assertEquals(116, frame[0]);
            assertTrue(((String) frame[1]).contains("\"data\":[\"com.peer.game\"]"));

            // The peer asks for the room's app: its APK arrives on the transfer link.
            TransferHandshakeTest.writeFrame(text.getOutputStream(), 116,
                    "{\"type\":3,\"data\":[\"com.example.other\"],\"from\":{\"name\":\"Sender\",\"uuid\":\"apps-uuid\"}}");
            DataInputStream in = new DataInputStream(link.getInputStream());
            byte[][] body = new byte[1][];
            for (int frames = 0; frames < 20 && body[0] == null; frames++) {
                awaitData(in);
                frame = readFrame(in, body);
            }
            assertTrue(((String) frame[1]).contains("\"type\":14"));
            assertArrayEquals(Files.readAllBytes(apk.toPath()), body[0]);
        } finally {
            text.close();
        }
    }

    @Test
    public void receivedTextIsRecordedUnderItsSender() throws Exception {
        ServerSocket chat = new ServerSocket(0);
        MainActivity room = joinPeer("text-uuid", chat.getLocalPort());
        Socket text = acceptTextChannel(chat);
        try {
            TransferHandshakeTest.writeFrame(text.getOutputStream(), 113,
                    "{\"content\":\"hello room\",\"from\":{\"name\":\"Sender\",\"uuid\":\"text-uuid\"}}");
            // HistorySessionFragment shows msg_type 2 rows as received messages (item_msg_receive).
            Cursor rows = null;
            for (int i = 0; i < 100 && (rows == null || rows.getCount() == 0); i++) {
                if (rows != null) {
                    rows.close();
                }
                idle(1);
                rows = room.getContentResolver().query(TransferHistoryContentProvider.CONTENT_URI,
                        new String[] {"data", "other_name"}, "msg_type=2 AND send=0", null, null);
            }
            assertTrue(rows.moveToFirst());
            assertEquals("hello room", rows.getString(0));
            assertEquals("Sender", rows.getString(1));
            rows.close();
        } finally {
            text.close();
        }
    }

    @Test
    public void silentPeerIsDroppedAndShownAsLeft() throws Exception {
        MainActivity room = joinPeer("silent-uuid", 0);
        // Shown once the peer's introduction is read (bus 1).
        View chatBar = room.findViewById(R.id.vChatBar);
        for (int i = 0; i < 100 && chatBar.getVisibility() != View.VISIBLE; i++) {
            idle(1);
        }
        ListView list = (ListView) room.findViewById(R.id.lvTransfer);
        int rows = list.getAdapter().getCount();
        // The peer goes quiet: once nothing has come for over 18 s the heartbeat cuts the link.
        shadowOf(Looper.getMainLooper()).idleFor(19, TimeUnit.SECONDS);
        for (int i = 0; i < 100 && list.getAdapter().getCount() == rows; i++) {
            idle(1);
        }
        assertEquals(room.getString(R.string.transfer_room_device_left, "Sender"),
                list.getAdapter().getItem(list.getAdapter().getCount() - 1));
        // The room closed the link: past its heartbeats the peer reads the end of the stream.
        byte[] rest = new byte[4096];
        while (link.getInputStream().read(rest) >= 0) {
            continue;
        }
        assertEquals(room.getString(R.string.transfer_room_searching),
                ((TextView) room.findViewById(R.id.tvRoomTitle)).getText().toString());
    }
}
