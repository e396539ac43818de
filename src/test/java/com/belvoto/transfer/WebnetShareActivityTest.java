package com.belvoto.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.belvoto.R;
import com.belvoto.transfer.message.Device;
import com.belvoto.transfer.utils.MessageBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import common.server.ShareServer;

/**
 * The web share page shows its address; a connecting peer gets the allow/reject dialog, which
 * closes by itself after 15 s, and "allow" hands the peer to MainActivity (bus message 22).
 */
@RunWith(RobolectricTestRunner.class)
public class WebnetShareActivityTest {
    private ActivityController<WebShareActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        ShareServer.getInstance().stop();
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

        final List<Object> handedOver = new ArrayList<>();
        MessageBus.register(new int[] {22}, new MessageBus.MessageListener() {
            @Override
            public void onMessage(Message msg) {
                handedOver.add(msg.obj);
            }
        });
        MessageBus.send(11, new MessageBus.MessageObj(null, peer, null));
        idle(200);
        ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogRightTV).performClick();
        idle(200);
        assertEquals(1, handedOver.size());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
