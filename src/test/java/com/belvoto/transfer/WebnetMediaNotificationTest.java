package com.belvoto.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.belvoto.R;
import com.belvoto.transfer.db.TransferHistoryContentProvider;
import com.belvoto.transfer.fragment.HistorySessionFragment;
import com.belvoto.transfer.message.Device;
import com.belvoto.transfer.message.FileMessage;
import com.belvoto.transfer.utils.PreferenceHelper;
import com.belvoto.transfer.utils.SelectionState;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.TimeZone;

/**
 * A freshly installed app, while no screen of ours is open, gives notification 103 (in the
 * configured 9-21 h window) whose tap opens MainActivity with that app chosen; a received APK that
 * is still not installed gives notification 104 from UpdateService, whose tap opens that transfer.
 */
@RunWith(RobolectricTestRunner.class)
public class WebnetMediaNotificationTest {
    private final TimeZone savedZone = TimeZone.getDefault();
    private ServiceController<UpdateService> service;

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void newAppIsAnnouncedAndChosen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        game.firstInstallTime = game.lastUpdateTime = System.currentTimeMillis();
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        shadowOf(app.getPackageManager()).installPackage(game);
        TheApplication.launchCount = 0;
        WebnetUpdateServiceTest.atNoon();

        new AppAddedReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = null;
        for (int i = 0; i < 300 && n == null; i++) {
            Thread.sleep(50);
            n = shadowOf(nm).getNotification(103);
        }
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(14, tap.getIntExtra("mediaType", 0));
        // the choice is stored right after the notification is posted
        for (int i = 0; i < 40 && SelectionState.stringIds == null; i++) {
            Thread.sleep(50);
        }
        assertTrue(SelectionState.stringIds.contains("com.example.game"));
    }

    @Test
    public void receivedApkNotInstalledIsAnnounced() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device peer = new Device("Peer", 2);
        peer.uuid = "apk-peer";
        JSONObject from = new JSONObject();
        peer.toJson(from);
        // Two APKs come in from the peer: another app, and this app's own package (installed).
        for (String apk : new String[] {"other-146.apk", "update-146.apk"}) {
            JSONObject head = new JSONObject().put("name", apk).put("title", apk).put("type", 14)
                    .put("size", 560).put("id", apk).put("from", from);
            FileMessage received = new FileMessage(head.toString());
            received.file.getParentFile().mkdirs();
            try (InputStream in = getClass().getResourceAsStream("/webnet/" + apk)) {
                Files.copy(in, received.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            received.task.finish();
        }
        String ids = null;
        for (int i = 0; i < 100 && (ids == null || !ids.contains(",")); i++) {
            Thread.sleep(20);
            ids = PreferenceHelper.getString2(app, PreferenceHelper.NOTIFY_NOT_INSTALLED_APK_IDS);
        }
        // A report was just made, so the service only runs its daytime notification check.
        PreferenceHelper.putLong2(app, PreferenceHelper.NCU_FLAG, System.currentTimeMillis());
        WebnetUpdateServiceTest.atNoon();
        service = Robolectric.buildService(UpdateService.class).create();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = null;
        for (int i = 0; i < 200 && n == null; i++) {
            Thread.sleep(50);
            n = shadowOf(nm).getNotification(104);
        }
        assertEquals("You have 1 apps not installed yet", n.tickerText.toString());
        String other = ids.split(",")[0];
        assertEquals(other, PreferenceHelper.getString2(app, PreferenceHelper.NOTIFY_NOT_INSTALLED_APK_IDS));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(HistoryActivity.class.getName(), tap.getComponent().getClassName());
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, tap).setup().get();
        Fragment session = null;
        for (int i = 0; i < 100 && session == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            session = history.getSupportFragmentManager().findFragmentById(R.id.vContent);
            session = session instanceof HistorySessionFragment ? session : null;
        }
        assertTrue(session != null);
        assertEquals("Peer", ((Device) session.getArguments().getSerializable("device")).name);
        assertEquals(Integer.valueOf(other), session.getArguments().getSerializable("selectedHistory"));
    }
}
