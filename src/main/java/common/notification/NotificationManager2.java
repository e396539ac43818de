/*
 * Holds the process-wide list of notification tasks and the global minimum gap between
 * notifications, both parsed from "notification.json". That file comes from the app assets or from
 * the app's files directory, whichever has the higher version. The constructor loads once, and
 * load can be called again to replace the list. showForCondition checks the global gap against
 * NotificationRecords, then lets each task whose condition matches decide whether to show.
 */
package common.notification;

import android.content.Context;
import android.content.SharedPreferences;

import com.belvoto.transfer.TheApplication;
import com.belvoto.transfer.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.base.core.util.FileVersions;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送
 */
public class NotificationManager2 {

    private static final String TAG = NotificationManager2.class.getSimpleName();

    private static NotificationManager2 instance;

    /**
     * Minimum gap between any two notifications, in ms; zero or less turns the global check off.
     */
    private long intervalMillis;

    //任务顺序：根据json中的顺序添加
    private ArrayList<NotificationTask> tasks = new ArrayList<>();

    private NotificationManager2() {
        load(TheApplication.instance, false);
    }

    public static NotificationManager2 getInstance() {
        if (instance == null) {
            instance = new NotificationManager2();
        }
        return instance;
    }

    /**
     * 配置文件解析
     *
     * @param init true:解析出任务后清空之前的推送记录（保留最后展示时间）
     */
    public final void load(Context context, boolean init) {
        int version1 = FileVersions.getAssetVersion(context, "notification.json");
        File file = context.getFileStreamPath("notification.json");
        int version2 = FileVersions.getFileVersion(file.getAbsolutePath(), false);

        try {
            // The bundled asset is read only when its version is strictly higher; on equal
            // versions the local file is used.
            String str = FileUtils.readStream(version1 > version2 ? context.getAssets().open("notification.json") : new FileInputStream(file));
            JSONObject json = new JSONObject(str);

            long interval = json.optLong("interval");
            JSONArray array = json.getJSONArray("data");
            ArrayList<NotificationTask> parseTask = new ArrayList<>();
            int length = array.length();
            for (int i = 0; i < length; i++) {
                JSONObject obj = array.getJSONObject(i);
                long groupId = obj.optLong("groupId");
                // A JSONException inside one entry, such as a group without a "data" array, drops
                // only that entry. Entries whose id or groupId is not above zero are dropped as
                // well.
                try {
                    if (groupId > 0) {
                        //任务组
                        NotificationTaskGroup group = new NotificationTaskGroup(obj);
                        if (group.groupId > 0) {
                            parseTask.add(group);
                        }
                    } else {
                        //任务
                        NotificationTask task = new NotificationTask(obj);
                        if (task.id > 0) {
                            parseTask.add(task);
                        }
                    }
                } catch (JSONException e) {
                }
            }

            // The fields are replaced only after the whole file has parsed. A missing file, bad
            // JSON or a missing "data" array lands in the outer catch and keeps the previous tasks
            // and interval. Hours become ms here, so 24 gives 86,400,000.
            this.intervalMillis = interval * 3600 * 1000;
            tasks.clear();
            tasks.addAll(parseTask);

            if (parseTask.size() > 0) {
                //清空本地展示记录，保留最后展示时间
                if (init) {
                    SharedPreferences sharedPreferences = context.getSharedPreferences("notification_task", Context.MODE_PRIVATE);
                    long lt = sharedPreferences.getLong("lt", 0);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.clear();
                    if (lt > 0) {
                        editor.putLong("lt", lt);
                    }
                    editor.commit();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 根据不同的状态来显示通知
     *
     * @param condition 展示条件
     */
    public final void showForCondition(int condition) {
        // The global gap is checked once before the loop, so several tasks with the same condition
        // can all show in one call, in file order.
        if (intervalMillis <= 0 || NotificationRecords.isIntervalElapsed(intervalMillis)) {
            int size = tasks.size();
            for (int i = 0; i < size; i++) {
                NotificationTask task = tasks.get(i);
                if (task.condition == condition && task.shouldShow()) {
                    task.show(TheApplication.instance);
                }
            }
        }
    }
}
