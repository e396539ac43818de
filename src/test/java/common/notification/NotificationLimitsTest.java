package common.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
}
