/*
 * Shows a group of notifications in turn. The group's own JSON fields (time window, limits, gap,
 * condition, action) drive the checks inherited from NotificationTask, while each display shows
 * one child's content. shouldShow picks the child after the one last recorded and skips children
 * whose images are not ready. buildNotification builds that child, and recordShown stores its
 * index under the group id so the next display moves on.
 */
package common.notification;

import android.content.Context;
import android.content.SharedPreferences;

import com.belvoto.transfer.TheApplication;
import com.belvoto.transfer.utils.NotificationConfig;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知任务组信息：组内任务轮流展示
 */
public final class NotificationTaskGroup extends NotificationTask {

    public long groupId;
    public ArrayList<NotificationTask> tasks = new ArrayList<>();
    // 当前要展示的组内任务索引
    private int currentIndex;

    public NotificationTaskGroup(JSONObject obj) throws JSONException {
        super(obj);
        groupId = obj.getLong("groupId");
        // Copying groupId into id makes the inherited count and gap records use the group's key
        // rather than any child's.
        id = groupId;
        JSONArray array = obj.getJSONArray("data");
        if (array != null && array.length() > 0) {
            int length = array.length();
            for (int i = 0; i < length; i++) {
                JSONObject object = array.getJSONObject(i);
                NotificationTask notificationTask = new NotificationTask(object);
                // Children without a positive id are dropped. In this class only a child's
                // prepareImages and createNotification are used, not its own dates, limits or
                // condition.
                if (notificationTask.id > 0) {
                    tasks.add(notificationTask);
                }
            }
        }
    }

    //统计：展示次数更新
    @Override
    public final void recordShown() {
        NotificationRecords.recordDisplay(id, groupId, currentIndex);
    }

    @Override
    protected final NotificationConfig buildNotification(Context context) {
        int size = tasks.size();
        // Falls back to the first child when shouldShow has not set a valid index.
        if (currentIndex < 0 || currentIndex >= size) {
            currentIndex = 0;
        }
        return tasks.get(currentIndex).createNotification(context);
    }

    @Override
    public final boolean shouldShow() {
        int size = tasks.size();
        if (size == 0) {
            return false;
        }

        //任务组中的每一个任务展示统计，使用分组Id作为存储Key
        boolean fitGroup = super.shouldShow();
        if (fitGroup) {
            long taskId = groupId;
            // 从上次展示的下一个任务开始
            SharedPreferences shared = TheApplication.instance.getSharedPreferences("notification_task", Context.MODE_PRIVATE);
            // Starts after the last recorded index. With nothing stored, -1 + 1 gives 0; a stored
            // 2 with three children gives 3, which wraps to 0.
            currentIndex = shared.getInt(taskId + "i", -1) + 1;
            if (currentIndex < 0 || (currentIndex >= size)) {
                currentIndex = 0;
            }
            int start = currentIndex;
            // Tries each child at most once, in round order; if none has its images ready, the
            // group does not show.
            do {
                NotificationTask task = tasks.get(currentIndex);
                if (task.prepareImages(TheApplication.instance)) {
                    break;
                } else {
                    currentIndex += 1;
                    if (currentIndex >= size) {
                        currentIndex = 0;
                    }
                    if (start == currentIndex) {
                        return false;
                    }
                }
            } while (true);
        }

        return fitGroup;
    }

    @Override
    public final String toString() {
        return "NotificationTaskGroup{" +
                "groupID=" + groupId +
                ", notificationTasks=" + tasks +
                '}';
    }
}
