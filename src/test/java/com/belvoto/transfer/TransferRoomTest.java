package com.belvoto.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.belvoto.R;
import com.belvoto.transfer.db.TransferHistoryContentProvider;
import com.belvoto.transfer.message.Device;
import com.belvoto.transfer.model.FileItem;
import com.belvoto.transfer.utils.DeviceRoomManager;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The receiver's room against a plain Java sender on 127.0.0.1:11524 speaking the wire protocol:
 * the tapped sender is joined, its files (one of them empty) arrive under T Share/File, are
 * listed and recorded, and leaving closes the link so the sender sees it. As sender, the room
 * hosts and sends what was picked to the plain Java receiver that joins.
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
    }

    @Test
    public void busySenderIsReported() throws Exception {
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
        TransferHandshakeTest.writeFrame(link.getOutputStream(), 109, "{\"type\":1}");
        for (int i = 0; i < 100 && room.pendingDialog == null; i++) {
            idle(1);
        }
        assertTrue(room.pendingDialog.isShowing());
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
}
