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

import com.belvoto.transfer.utils.SelectionState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * A freshly installed app, while no screen of ours is open, gives notification 103 (in the
 * configured 9-21 h window) whose tap opens MainActivity with that app chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class WebnetMediaNotificationTest {
    private final TimeZone savedZone = TimeZone.getDefault();

    /** Local time is set to about noon, inside the notification window. */
    private static void atNoon() {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - utcHour)));
    }

    @After
    public void tearDown() {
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
        atNoon();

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
}
