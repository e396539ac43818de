package com.belvoto.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belvoto.transfer.message.Message2;
import com.belvoto.transfer.network.TcpServerThread;
import com.belvoto.transfer.utils.DeviceRoomManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The room server's handshake with a plain socket peer on 127.0.0.1: a host answers at once with
 * its own device; a non-host answers (and becomes host) only for a peer on the same network.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TransferRealSleepClock.class)
public class TransferHandshakeTest {
    private DeviceRoomManager manager;
    private Socket peer;

    static void writeFrame(OutputStream out, int type, String json) throws Exception {
        byte[] body = json.getBytes("UTF-8");
        ByteBuffer frame = ByteBuffer.allocate(20 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.put(new byte[] {'T', 'S', 'H', 'A'}).putInt(12 + body.length).putInt(type).put(body).putLong(0);
        out.write(frame.array());
        out.flush();
    }

    static int readType(InputStream in) throws Exception {
        byte[] head = new byte[12];
        int off = 0;
        while (off < 12) {
            int n = in.read(head, off, 12 - off);
            if (n < 0) {
                return -1;
            }
            off += n;
        }
        assertTrue(Message2.hasMagic(head, 4));
        return ByteBuffer.wrap(head, 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    @Before
    public void setUp() {
        manager = DeviceRoomManager.getInstance();
        manager.setTransferEnabled(true);
        manager.setDiscoverable(true);
    }

    @After
    public void tearDown() throws Exception {
        if (peer != null) {
            peer.close();
        }
        manager.stopAllConnections();
        TcpServerThread server = manager.discoveryThread;
        if (server != null) {
            server.state = 2;
            for (com.belvoto.transfer.network.SocketClient client : server.connections.values()) {
                client.close();
            }
            if (server.serverSocket != null) {
                server.serverSocket.close();
            }
            server.join(2000);
            manager.discoveryThread = null;
        }
        manager.isHost = false;
        manager.setTransferEnabled(false);
    }

    private void connect(boolean sameNet) throws Exception {
        manager.startDiscovery();
        for (int i = 0; i < 50 && peer == null; i++) {
            try {
                peer = new Socket("127.0.0.1", 11524);
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        peer.setSoTimeout(3000);
        writeFrame(peer.getOutputStream(), 101, "{\"name\":\"Peer\",\"uuid\":\"peer-uuid\",\"sameNet\":" + sameNet
                + ",\"version\":145,\"versionCode\":145}");
    }

    private void idleUntilConnected() throws Exception {
        for (int i = 0; i < 50 && !manager.hasConnectedDevices(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void hostAnnouncesItselfAndKeepsThePeer() throws Exception {
        manager.isHost = true;
        connect(false);
        assertEquals(101, readType(peer.getInputStream()));
        idleUntilConnected();
        assertEquals("peer-uuid", manager.connectedDevices.get(0).uuid);
    }

    @Test
    public void nonHostAnswersOnlyASameNetworkPeer() throws Exception {
        connect(false);
        try {
            readType(peer.getInputStream());
            throw new AssertionError("a peer from another network got an answer");
        } catch (SocketTimeoutException expected) {
        }
        assertFalse(manager.isHost);
        peer.close();
        peer = null;
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        connect(true);
        assertEquals(101, readType(peer.getInputStream()));
        assertTrue(manager.isHost);
    }
}
