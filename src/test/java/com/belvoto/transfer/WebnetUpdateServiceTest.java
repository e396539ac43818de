package com.belvoto.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.belvoto.transfer.net.UpdateInfo;
import com.belvoto.transfer.utils.PreferenceHelper;

import common.util.GlobalConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import server.ReplacementServer;

/**
 * UpdateService's report reaches the replacement server; the offered newer version is stored and,
 * in the daytime window (9:00-20:00, the test runs at local noon), announced by notification 102.
 */
@RunWith(RobolectricTestRunner.class)
public class WebnetUpdateServiceTest {
    private ReplacementServer replacement;
    private ServiceController<UpdateService> service;
    private final TimeZone savedZone = TimeZone.getDefault();

    /** Local time is set to about noon, inside the notification window. */
    static void atNoon() {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - utcHour)));
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        if (replacement != null) {
            replacement.stop();
        }
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void reportStoresTheOfferedUpdate() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = Files.createTempDirectory("releases").toFile();
        try (InputStream in = getClass().getResourceAsStream("/webnet/update-146.apk")) {
            Files.copy(in, new File(dir, "update-146.apk").toPath());
        }
        File own = new File(context.getPackageCodePath());
        if (!own.isFile()) {
            own.getParentFile().mkdirs();
            Files.write(own.toPath(), new byte[] {1});
        }
        replacement = new ReplacementServer(0, dir);
        replacement.start();
        GlobalConfig.Urls.checkUpdateUrl = "http://127.0.0.1:" + replacement.getPort() + "/report";
        context.getSharedPreferences("reg", Context.MODE_PRIVATE).edit().putString("client_id", "c0ffee0123456789").commit();

        // The support library keeps one LocalBroadcastManager for the process; the one of an
        // earlier test's application no longer delivers.
        java.lang.reflect.Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
        atNoon();
        service = Robolectric.buildService(UpdateService.class).create();
        for (int i = 0; i < 200 && PreferenceHelper.getLong2(context, PreferenceHelper.NCU_FLAG, 0) == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
        UpdateInfo info = UpdateInfo.load(context);
        assertTrue(info.isUpdate());
        assertEquals("1.4.6", info.updaterVersion);

        Notification n = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(102);
        assertEquals(info.title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}
