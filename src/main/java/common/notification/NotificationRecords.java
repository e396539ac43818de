/*
 * Keeps notification display history in the "notification_task" preferences. For each id it stores
 * a count (id+"c") and a last time (id+"t"). It also stores a global last time "lt" and, for
 * groups, the index of the last shown child (groupId+"i").
 */
package common.notification;

import android.content.Context;
import android.content.SharedPreferences;

import com.belvoto.transfer.TheApplication;

/**
 * 通知记录
 */
public final class NotificationRecords {

    //记录一次通知展示
    public static void recordDisplay(long id, long groupId, int index) {
        final SharedPreferences preferences = TheApplication.instance.getSharedPreferences("notification_task", Context.MODE_PRIVATE);

        //1.1、记录该任务展示次数
        String key = id + "c";
        int count = preferences.getInt(key, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, (count + 1));

        long now = System.currentTimeMillis();
        //1.2、该任务上次展示时间
        editor.putLong(id + "t", now);

        //2、最后一次通知展示的时间点，全局管理
        editor.putLong("lt", now);

        //3、多图展示，记录展示顺序，使得下一次能够展示下一张
        if (groupId > 0) {
            // Storing the index lets the group start from the next child on its next display.
            editor.putInt(groupId + "i", index);
        }

        editor.commit();
    }

    public static boolean isIntervalElapsed(long interval) {
        Context context = TheApplication.instance;
        SharedPreferences preferences = context.getSharedPreferences("notification_task", Context.MODE_PRIVATE);
        // When no "lt" is stored, the difference is the whole current epoch time, so the gap
        // counts as elapsed.
        return (System.currentTimeMillis() - preferences.getLong("lt", 0) > interval);
    }
}
