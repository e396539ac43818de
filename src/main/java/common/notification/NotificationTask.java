/*
 * Describes one notification parsed from a JSON object and decides whether it may show now. The
 * constructor reads every field and disables the task when the id, action, timeSection or
 * condition is missing, when a date or limit is bad, or when the interval is not positive.
 * shouldShow then checks, in order, the date range, the daily hour window, the display count, the
 * task's own gap and whether images are ready. show builds the notification and records it through
 * NotificationRecords. Subclasses change what is built and what is recorded by overriding
 * buildNotification and recordShown.
 */
package common.notification;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.belvoto.R;
import com.belvoto.transfer.AppLinkResponse;
import com.belvoto.transfer.TheApplication;
import com.belvoto.transfer.update.download.DownloadItem;
import com.belvoto.transfer.update.download.DownloadManager2;
import com.belvoto.transfer.utils.DateUtil;
import com.belvoto.transfer.utils.FileUtils;
import com.belvoto.transfer.utils.NotificationConfig;
import com.belvoto.transfer.utils.NotificationHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知任务信息
 */
public class NotificationTask {

    private static final String TAG = NotificationTask.class.getSimpleName();

    /**
     * Set to false by the constructor for any invalid field; a disabled task never passes
     * shouldShow.
     */
    private boolean enabled = true;
    //通知任务ID
    public long id;
    //UI类型:1表示有大图
    public int style;
    //图片URL
    public String imgUrl;
    //Icon图标URL
    public String iconUrl;
    //标题
    public String title;
    //通知栏内容
    public String content;
    //通知点击后跳转URL
    public String action;
    //活动开始时间(时间戳格式)，如果为0表示不限制时间
    public long startTime;
    //活动结束时间(时间戳格式)，如果为0表示不限制时间
    public long endTime;
    //该活动每日展示的小时范围，如：8-23 表示每天8点到23点
    public String timeSection;
    //该活动展示最大次数，默认为0，表示不限制
    public int countLimit;
    //最小展示间隔(单位：小时)
    public long interval;
    //关闭方式标志位（位1、位2），默认3
    public int dismiss;
    //展示条件
    public int condition;

    public String iconPath;
    public String imagePath;

    public NotificationTask(JSONObject obj) {
        id = obj.optLong("id", -1);
        // A group takes its id from groupId after this constructor runs, so the id check is
        // skipped for groups.
        if (id <= 0 && !(this instanceof NotificationTaskGroup)) {
            enabled = false;
        }

        style = obj.optInt("style");
        imgUrl = obj.optString("imgUrl");
        iconUrl = obj.optString("iconUrl");
        title = obj.optString("title");
        content = obj.optString("content");
        action = obj.optString("action", "").trim();
        if (action.length() == 0) {
            enabled = false;
        }
        // parseDate gives -1 for empty or unparsable text, so both dates must be present in
        // yyyyMMdd form. Each date becomes local midnight of that day.
        startTime = parseDate(obj.optString("startTime"));
        endTime = parseDate(obj.optString("endTime"));
        if (startTime == -1 || endTime == -1 || startTime > endTime) {
            enabled = false;
        }

        try {
            timeSection = obj.getString("timeSection");
        } catch (JSONException e) {
            //必须要有这字段
            enabled = false;
        }

        try {
            // An absent or blank countLimit means no limit (0); a non-numeric value disables the
            // task.
            if (obj.has("countLimit") && (obj.getString("countLimit").trim().length() != 0)) {
                countLimit = obj.getInt("countLimit");
                if (countLimit < 0) {
                    enabled = false;
                }
            } else {
                countLimit = 0;
            }
        } catch (JSONException e) {
            enabled = false;
        }

        interval = obj.optLong("interval");
        if (interval <= 0) {
            enabled = false;
        }

        try {
            // An absent or blank dismiss defaults to 3, which sets both bits.
            if (obj.has("dismiss") && (obj.getString("dismiss").trim().length() != 0)) {
                dismiss = obj.getInt("dismiss");
            } else {
                dismiss = 3;
            }
        } catch (JSONException e) {
            enabled = false;
        }

        try {
            if (obj.has("condition") && (obj.getString("condition").trim().length() != 0)) {
                condition = obj.getInt("condition");
            } else {
                enabled = false;
            }
        } catch (JSONException e) {
        }
    }

    private static SimpleDateFormat dateFormat;

    /**
     * Returns the epoch ms of local midnight for a yyyyMMdd day, or -1 when the text is empty or
     * cannot be parsed. The formatter is static and created on first use.
     */
    private static long parseDate(String date) {
        if (!TextUtils.isEmpty(date)) {
            if (dateFormat == null) {
                dateFormat = new SimpleDateFormat("yyyyMMdd");
            }
            try {
                return dateFormat.parse(date).getTime();
            } catch (ParseException e) {
            }
        }
        return -1;
    }

    /**
     * Bit 1 of dismiss clears noClear in createNotification, and bit 2 sets autoCancel there.
     */
    public static boolean isBit1Set(int value) {
        return (value & 1) == 1;
    }

    public static boolean isBit2Set(int value) {
        return (value & 2) == 2;
    }

    /**
     * 检测当前是否应该显示推送
     *
     * @return 是否显示
     */
    public boolean shouldShow() {
        if (!enabled) {
            return false;
        }

        final Context context = TheApplication.instance;

        //----------------检查时间-----------------
        {
            long now = System.currentTimeMillis();

            // endTime is the start of the last day, so adding one day makes the end day inclusive;
            // the task can show until midnight after that day.
            if ((startTime != 0 && now < startTime) || (endTime != 0 && now > (endTime + 24 * 3600 * 1000))) {
                return false;
            }

            if (TextUtils.isEmpty(timeSection)) {
                return false;
            }
            try {
                // A timeSection of "8-23" gives hours 8 and 23, and both ends are inclusive, so
                // the task may show from 8:00 through 23:59. A start hour at or after the end hour
                // rejects the task. Text without a second number throws and is also rejected
                // below.
                String[] strs = timeSection.split("-");
                int startHour = Integer.parseInt(strs[0]);
                int endHour = Integer.parseInt(strs[1]);
                int hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);//当前小时
                if (!DateUtil.isValidHour(startHour)) {
                    return false;
                }
                if (!DateUtil.isValidHour(endHour)) {
                    return false;
                }
                if (startHour >= endHour) {
                    return false;
                }
                if ((hourOfDay < startHour) || (hourOfDay > endHour)) {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        }

        //----------------检测该展示任务是否达到限制数目-----------------
        {
            long taskId = id;
            int limit = countLimit;
            boolean underLimit;
            // With countLimit 3 the task shows while its stored count is 0, 1 or 2, so three times
            // in total.
            if (limit == 0) {
                underLimit = true;
            } else {
                SharedPreferences preferences = TheApplication.instance.getSharedPreferences("notification_task", Context.MODE_PRIVATE);
                underLimit = (limit > preferences.getInt(taskId + "c", 0));
            }
            if (!underLimit) {
                return false;
            }
        }

        //----------------检测该展示任务展示间隔----------------
        {
            long taskId = id;
            long intervalHours = interval;
            boolean isFit;
            if (intervalHours == 0) {
                isFit = true;
            } else {
                SharedPreferences preferences = TheApplication.instance.getSharedPreferences("notification_task", Context.MODE_PRIVATE);
                long lastShownTime = preferences.getLong(taskId + "t", 0);
                // interval is in hours, so a value of 2 needs more than 7,200,000 ms since this
                // task's own last display.
                isFit = (System.currentTimeMillis() - lastShownTime > intervalHours * 1000 * 3600);
            }
            if (!isFit) {
                return false;
            }
        }

        // Images are checked last, so downloads are only queued for tasks that passed every other
        // check.
        if (!prepareImages(context)) {
            return false;
        }

        // Condition 1 tasks only show while TheApplication.launchCount is 0.
        if (condition == 1 && TheApplication.launchCount > 0) {
            return false;
        }

        return true;
    }

    /**
     * A big-picture task (style 1 with an image URL) needs the image file on disk. If the file is
     * missing, a download is queued and false is returned, so a later call can show the task once
     * the file exists. The icon is optional: a missing icon is queued for download but does not
     * block showing.
     */
    public final boolean prepareImages(Context context) {
        boolean download = style == 1 && !TextUtils.isEmpty(imgUrl);
        if (download) {
            if (TextUtils.isEmpty(imagePath)) {
                // imagePath is resolved once and then kept, while iconPath is resolved again on
                // every call.
                imagePath = FileUtils.getStorageFilePath(context, imgUrl);
            }
            if (!FileUtils.fileExists(imagePath)) {
                DownloadManager2.enqueue(context, new DownloadItem(imgUrl, imagePath, 0, 1));
                return false;
            }
        }

        download = !TextUtils.isEmpty(iconUrl);
        if (download) {
            iconPath = FileUtils.getStorageFilePath(context, iconUrl);
            if (!FileUtils.fileExists(iconPath)) {
                DownloadManager2.enqueue(context, new DownloadItem(iconUrl, iconPath, 0, 1));
            }
        }

        return true;
    }

    /**
     * Hook for subclasses; a group overrides it to build the notification of one of its children.
     */
    protected NotificationConfig buildNotification(Context context) {
        return createNotification(context);
    }

    /**
     * Package-private so a group can build a child's notification. Every notification built here
     * uses the same notify id, 4169.
     */
    final NotificationConfig createNotification(Context context) {
        NotificationConfig config = new NotificationConfig();
        config.notifyId = 4169;
        // BitmapFactory.decodeFile returns null for a null or unreadable path, which leaves the
        // picture or large icon empty.
        config.bigPicture = BitmapFactory.decodeFile(imagePath);
        config.title = title;
        config.largeIcon = BitmapFactory.decodeFile(iconPath);
        config.text = content;
        config.bigText = content;
        config.smallIconRes = R.drawable.ic_launcher;
        config.ticker = title;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A click is sent as a broadcast to the AppLinkResponse component, with the action URL as
        // the intent data.
        intent.setComponent(new ComponentName("com.belvoto", AppLinkResponse.class.getName()));
        if (!TextUtils.isEmpty(action)) {
            intent.setData(Uri.parse(action));
        }

        // On API 19 any existing PendingIntent is cancelled and replaced; on other versions the
        // existing one is kept and its extras are updated from this intent.
        config.contentIntent = PendingIntent.getBroadcast(context, 0, intent,
                (Build.VERSION.SDK_INT == 19 ? PendingIntent.FLAG_CANCEL_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT));

        // The default of 3 gives noClear false and autoCancel true. A value of 2 gives both true,
        // and 0 gives noClear true and autoCancel false.
        int value = dismiss;
        config.noClear = !isBit1Set(value);
        config.autoCancel = isBit2Set(value);
        return config;
    }

    public final void show(Context context) {
        // Condition 1 tasks are passed, with this task, to a separate thread object. Any other
        // condition shows at once and writes the display record.
        if (condition == 1) {
            com.belvoto.transfer.utils.NotificationTask thread = new com.belvoto.transfer.utils.NotificationTask(context, this);
            thread.start();
        } else {
            //显示通知栏
            NotificationHelper.showNotification(context, buildNotification(context));
            //保存展示记录(通知展示次数)
            recordShown();
        }
    }

    /**
     * Writes the count, the last time and the global last time under this task's id, with no group
     * index.
     */
    public void recordShown() {
        NotificationRecords.recordDisplay(id, 0, 0);
    }

    @Override
    public String toString() {
        return "NotificationTask{" +
                "enable=" + enabled +
                ", interval=" + interval +
                ", id=" + id +
                ", style=" + style +
                ", imgUrl='" + imgUrl + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                ", title='" + title + '\'' +
                ", content='" + content + '\'' +
                ", action='" + action + '\'' +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", timeSection='" + timeSection + '\'' +
                ", countLimit=" + countLimit +
                ", dismiss=" + dismiss +
                ", condition=" + condition +
                '}';
    }
}
