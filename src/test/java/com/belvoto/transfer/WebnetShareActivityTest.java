package com.belvoto.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.transfer.message.Device;
import com.belvoto.transfer.utils.DeviceRoomManager;
import com.belvoto.transfer.utils.MessageBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataInputStream;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import common.server.ShareServer;

/**
 * The web share page shows its address; a connecting peer gets the allow/reject dialog, which
 * closes by itself after 15 s. A phone speaking the wire protocol that asks to connect stays
 * connected past the heartbeat, and "allow" admits it: it gets the answer and the room shows it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TransferRealSleepClock.class)
public class WebnetShareActivityTest {
    private ActivityController<WebShareActivity> controller;
    private ActivityController<MainActivity> room;
    private Socket phone;

    @After
    public void tearDown() throws Exception {
        if (room != null) {
            room.destroy();
        }
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (phone != null) {
            phone.close();
        }
        ShareServer.getInstance().stop();
        // The page's room server and its connections stay up after the page; stop them as the
        // home screen does.
        DeviceRoomManager.getInstance().shutdown();
        DeviceRoomManager.getInstance().setTransferEnabled(false);
    }

    /** Real time and the looper's clock advance together (the room's heartbeat sleeps really). */
    private static void idleInRealTime(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
    }

    private static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void showsAddressAndAsksBeforeAPeerJoins() throws Exception {
        controller = Robolectric.buildActivity(WebShareActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WebShareActivity.class)
                        .putExtra("extra_shareLocalFiles", true)).setup();
        WebShareActivity activity = controller.get();
        TextView address = activity.findViewById(R.id.vStep2).findViewById(R.id.tvItemContent);
        for (int i = 0; i < 30 && !address.getText().toString().startsWith("http://"); i++) {
            idle(500);
        }
        assertTrue(address.getText().toString().endsWith(":" + ShareServer.getInstance().port));

        final Device peer = new Device("Ann", 1);
        peer.uuid = "peer-1";
        MessageBus.send(11, new MessageBus.MessageObj(null, peer, null));
        idle(200);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        idle(15500);
        assertFalse(ask.isShowing());
    }

    @Test
    public void allowAdmitsAPhoneThatAskedMoreThanThreeSecondsAgo() throws Exception {
        // The radar's sweep animation never ends; frames then run only as the clock advances.
        ShadowChoreographer.setPaused(true);
        controller = Robolectric.buildActivity(WebShareActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WebShareActivity.class)).setup();
        WebShareActivity activity = controller.get();
        // The page starts the room server; the phone says hello (101) and asks to connect (110).
        for (int i = 0; i < 100 && phone == null; i++) {
            try {
                phone = new Socket("127.0.0.1", 11524);
            } catch (java.io.IOException notYet) {
                idleInRealTime(100);
            }
        }
        phone.setSoTimeout(10000);
        TransferHandshakeTest.writeFrame(phone.getOutputStream(), 101,
                "{\"name\":\"Phone\",\"uuid\":\"phone-uuid\",\"sameNet\":true,\"version\":145,\"versionCode\":145}");
        TransferHandshakeTest.writeFrame(phone.getOutputStream(), 110, "");
        DataInputStream in = new DataInputStream(phone.getInputStream());
        assertEquals(101, TransferRoomTest.readFrame(in, null)[0]);
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
            idleInRealTime(50);
        }
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());

        // Past the room's 3 s heartbeat the phone is still there to be answered.
        idleInRealTime(4000);
        ask.findViewById(R.id.tvDialogRightTV).performClick();
        // As on a device, what the click posted runs before the next screen is created.
        shadowOf(Looper.getMainLooper()).idle();
        Intent toRoom = shadowOf(activity).getNextStartedActivity();
        room = Robolectric.buildActivity(MainActivity.class, toRoom).setup();
        Object[] frame = null;
        for (int frames = 0; frames < 20 && (frame == null || !frame[0].equals(109)); frames++) {
            for (int i = 0; i < 100 && in.available() == 0; i++) {
                idleInRealTime(50);
            }
            frame = TransferRoomTest.readFrame(in, null);
        }
        assertEquals(109, frame[0]);
        assertTrue(((String) frame[1]).contains("\"type\":0"));
        TextView title = (TextView) room.get().findViewById(R.id.tvRoomTitle);
        String connected = room.get().getString(R.string.transfer_room_connected_x, 1);
        for (int i = 0; i < 100 && !connected.equals(title.getText().toString()); i++) {
            idleInRealTime(50);
        }
        assertEquals(connected, title.getText().toString());
        assertEquals("phone-uuid", room.get().transferManager.devices.get(0).uuid);
    }
}
