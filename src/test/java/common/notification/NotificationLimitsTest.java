package common.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.belvoto.transfer.update.download.DownloadManager2;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;

import server.ReplacementServer;

/** A config notification shows within its count limit and interval only. */
@RunWith(RobolectricTestRunner.class)
public class NotificationLimitsTest {

    @Test
    public void countLimitAndIntervalGateTheNotification() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NotificationTask task = new NotificationTask(new JSONObject().put("id", 7).put("title", "New songs")
                .put("content", "Have a listen").put("action", "tshare://transfer").put("startTime", "20200101")
                .put("endTime", "20991231").put("timeSection", "0-23").put("countLimit", "2").put("interval", 1)
                .put("condition", 2));
        SharedPreferences records = context.getSharedPreferences("notification_task", Context.MODE_PRIVATE);

        assertTrue(task.shouldShow());
        task.show(context);
        Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(4169);
        assertEquals("New songs", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // within the one-hour interval
        assertFalse(task.shouldShow());

        records.edit().putLong("7t", System.currentTimeMillis() - 2 * 3600 * 1000L).commit();
        assertTrue(task.shouldShow());
        task.show(context);
        records.edit().putLong("7t", System.currentTimeMillis() - 2 * 3600 * 1000L).commit();
        // shown twice: the count limit is reached
        assertFalse(task.shouldShow());
    }

    /** The big picture is fetched on Wi-Fi only: asked for on mobile data, it comes once Wi-Fi is back. */
    @Test
    public void bigPictureSkippedOnMobileDataDownloadsOnWifi() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = Files.createTempDirectory("pictures").toFile();
        Files.write(new File(dir, "big.png").toPath(), new byte[] {1, 2, 3});
        ReplacementServer server = new ReplacementServer(0, dir);
        server.start();
        try {
            NotificationTask task = new NotificationTask(new JSONObject().put("id", 8).put("style", 1)
                    .put("imgUrl", "http://127.0.0.1:" + server.getPort() + "/download/big.png"));
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
            Field field = DownloadManager2.class.getDeclaredField("executor");
            field.setAccessible(true);
            ThreadPoolExecutor downloads = (ThreadPoolExecutor) field.get(null);
            long done = downloads.getCompletedTaskCount();
            assertFalse(task.prepareImages(context));
            for (int i = 0; i < 100 && downloads.getCompletedTaskCount() == done; i++) {
                Thread.sleep(20);
            }
            assertFalse(new File(task.imagePath).exists());

            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            boolean ready = false;
            for (int i = 0; i < 100 && !ready; i++) {
                ready = task.prepareImages(context);
                Thread.sleep(50);
            }
            assertTrue("picture downloaded", ready);
        } finally {
            server.stop();
        }
    }
}
