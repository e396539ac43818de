/*
 * A sticky Android service that runs periodic reporting and update checks on a private
 * HandlerThread and reacts to several system and in-process broadcasts. onCreate starts the worker
 * thread and queues a first stats message, then registers receivers for screen-on, local
 * update-result and registration broadcasts, download completion, and media-store changes;
 * onDestroy removes them. Start commands, screen-on and registration broadcasts mostly clear all
 * pending work messages before queueing a new one. The update-result broadcast saves the update
 * info, may show one notification a day in a daytime window, and stamps the time that throttles
 * the next stats report.
 */
package com.belvoto.transfer;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.belvoto.transfer.net.ApiClient;
import com.belvoto.transfer.net.ReportTask;
import com.belvoto.transfer.net.UpdateInfo;
import com.belvoto.transfer.net.UpdateMessages;
import com.belvoto.transfer.utils.ApkInstallTask;
import com.belvoto.transfer.utils.CommonUtils;
import com.belvoto.transfer.utils.DateUtil;
import com.belvoto.transfer.utils.IntentHelper;
import com.belvoto.transfer.utils.MediaChangeNotifier;
import com.belvoto.transfer.utils.NotificationUtils;
import com.belvoto.transfer.utils.PreferenceHelper;
import com.belvoto.transfer.utils.RegPrefs;
import com.belvoto.transfer.utils.StatsLogger;
import common.notification.NotificationManager2;
import common.notification.NotificationRecords;
import common.util.GlobalConfig;
import org.base.lib.thread.ThreadPool;
import org.galvalor.sdk.batterylocker.core.BatteryLocker;
import org.galvalor.sdk.settings.LockScreenSettings;

import java.io.File;
import java.util.Calendar;
import java.util.Random;
import java.util.concurrent.Future;

public class UpdateService extends Service{

    private static final String TAG = UpdateService.class.getSimpleName();

    private Handler mainHandler = new Handler();
    /**
     * Every report message runs on workThread's looper; it is only assigned in onCreate, so the
     * receivers and onStartCommand that use it depend on onCreate having run first.
     */
    private Handler workHandler;
    private HandlerThread workThread;
    private DownloadCompleteReceiver downloadReceiver;
    private UpdateResultReceiver resultReceiver = new UpdateResultReceiver(this);
    private MediaObserver mediaObserver;
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null){
                // Pending report messages are replaced by a single stats message delayed 200 ms,
                // so several screen-on events inside that window collapse into one report check.
                if(TextUtils.equals(Intent.ACTION_SCREEN_ON, intent.getAction())){
                    workHandler.removeMessages(MSG_WHAT_REPORT_STATS);
                    workHandler.removeMessages(MSG_WHAT_REPORT_REFERRER);
                    workHandler.removeMessages(MSG_WHAT_REPORT_REGISTED);
                    workHandler.sendEmptyMessageDelayed(MSG_WHAT_REPORT_STATS, 200);
                }
                // The lock-screen config is applied for every intent this receiver gets, whatever
                // its action.
                BatteryLocker.applyConfig(LockScreenSettings.getInstance(context).config);
            }
        }
    };

    public UpdateService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Below API 18 the service is promoted to foreground with a bare Notification; any
        // exception is swallowed so creation still goes on.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2){
            try {
                Notification notification = new Notification();
                notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
                // The priority field exists from API 16 onward, hence the check against 15.
                if(Build.VERSION.SDK_INT>15) {
                    notification.priority = Notification.PRIORITY_MAX;
                }
                startForeground(100010, notification);
            } catch (Exception e) {
            }
        }
        // The thread must be started before getLooper is called, and the first stats message is
        // queued at once so a report check runs on every creation.
        workThread = new HandlerThread("t_work");
        workThread.start();
        workHandler = new WorkHandler(this, workThread.getLooper());
        workHandler.sendEmptyMessage(MSG_WHAT_REPORT_STATS);
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, ifilter);
        // These two actions come through LocalBroadcastManager, so only senders inside this
        // process reach resultReceiver.
        IntentFilter filter = new IntentFilter("com.belvoto.intent.action_update_result");
        filter.addAction("com.belvoto.intent.action.REGISTER_SUCCESS");
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, filter);
        downloadReceiver = new DownloadCompleteReceiver();
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        mediaObserver = new MediaObserver();
        // Passing true also reports changes to descendant URIs, and one observer serves images,
        // video and audio alike.
        getContentResolver().registerContentObserver(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);
        getContentResolver().registerContentObserver(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);
        getContentResolver().registerContentObserver(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);

        StatsLogger.logEventWithDefaults("ups_create");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending messages are cleared before the looper quits so no queued report runs during
        // teardown.
        workHandler.removeCallbacksAndMessages(null);
        workThread.quit();
        if(downloadReceiver != null){
            unregisterReceiver(downloadReceiver);
        }
        // unregisterReceiver throws if the receiver is not registered; the exception is ignored so
        // the rest of teardown still runs.
        try {
            unregisterReceiver(screenReceiver);
        } catch (Exception e) {
        }

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
        } catch (Exception e) {
        }
        if(mediaObserver != null){
            getContentResolver().unregisterContentObserver(mediaObserver);
        }
    }

    /**
     * The three message codes share one queue; REGISTED has no branch of its own in handleMessage
     * and only reaches the shared daytime check there.
     */
    private static final int MSG_WHAT_REPORT_REFERRER = 0x100;
    private static final int MSG_WHAT_REPORT_STATS = 0x101;
    private static final int MSG_WHAT_REPORT_REGISTED = 0x102;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        StatsLogger.logEventWithDefaults("ups_start");
        if(intent != null){
            String action = intent.getAction();
            // The referrer path wins when the register action is sent, a referrer upload is still
            // pending, or no client id exists yet; e.g. a plain start with an empty client id
            // still uploads the referrer instead of reporting stats.
            if(TextUtils.equals("com.belvoto.intent.action.REGISTER_CHANNEL", action)
                    || RegPrefs.getBoolean3(this, "need_upload_referrer")
                    || TextUtils.isEmpty(RegPrefs.getClientId(this))){
                workHandler.removeMessages(MSG_WHAT_REPORT_STATS);
                workHandler.removeMessages(MSG_WHAT_REPORT_REFERRER);
                workHandler.removeMessages(MSG_WHAT_REPORT_REGISTED);
                workHandler.sendEmptyMessage(MSG_WHAT_REPORT_REFERRER);
            } else if(TextUtils.equals("com.belvoto.intent.action.open_gp", action)){
                //When click command in system notification panel, 'open google-play page' will be started.
                IntentHelper.openGooglePlayPage(this);
            }else {
                //Default event, report statics and check-update.
                workHandler.sendEmptyMessage(MSG_WHAT_REPORT_STATS);
            }
        }
        // With START_STICKY a restart delivers a null intent, which skips all branches here;
        // onCreate has already queued a stats message in that case.
        return START_STICKY;
    }

    private static final class MediaObserver extends ContentObserver{

        public MediaObserver() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            // The one-argument form forwards with a null URI so both callback forms behave the
            // same.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Any change under the three media URIs triggers showForCondition(1), without looking
            // at which URI changed.
            NotificationManager2.getInstance().showForCondition(1);
        }
    }

    private static final class WorkHandler extends Handler{

        private final UpdateService service;

        private WorkHandler(UpdateService service, Looper looper) {
            super(looper);
            this.service = service;
        }

        @Override
        public void handleMessage(Message msg) {
            // Logged for every message, including REGISTED.
            StatsLogger.logEventWithDefaults("event_retention1");
            if(MSG_WHAT_REPORT_REFERRER == msg.what){
                // The upload blocks on a Future and sleeps between retries, so it runs on its own
                // thread and keeps the work looper free.
                new Thread(new ReferrerUploadTask()).start();
            } else if(MSG_WHAT_REPORT_STATS == msg.what){
                // A pending referrer upload preempts stats: all messages are cleared, a referrer
                // message is queued, and the return also skips the daytime check below.
                if(RegPrefs.getBoolean3(service, "need_upload_referrer")){
                    Handler workHandler = msg.getTarget();
                    workHandler.removeMessages(MSG_WHAT_REPORT_STATS);
                    workHandler.removeMessages(MSG_WHAT_REPORT_REFERRER);
                    workHandler.removeMessages(MSG_WHAT_REPORT_REGISTED);
                    workHandler.sendEmptyMessage(MSG_WHAT_REPORT_REFERRER);
                    return;
                }else {
                    Context context = service.getApplicationContext();
                    // NCU_FLAG is stamped by UpdateResultReceiver after each update result, so
                    // delta is the time since the last result; the default 0 makes the first check
                    // always report.
                    long lastTime = PreferenceHelper.getLong2(context, PreferenceHelper.NCU_FLAG, 0);
                    long delta = System.currentTimeMillis() - lastTime;
                    // Check every half hour while no client id is registered, else hourly.
                    long interval = (TextUtils.isEmpty(RegPrefs.getClientId(context)) ? 1800 : 3600) * 1000L;
                    // A negative delta (clock set back) also reports. Example with a client id:
                    // interval is 3,600,000 ms; a stamp 40 minutes old gives delta 2,400,000, so
                    // nothing is sent.
                    if(delta < 0 || delta > interval){
                        StatsLogger.incrementCounter(service, 10001);
                        ApiClient.getInstance().reportStats(service);
                        StatsLogger.logEventWithDefaults("ups_update");
                    }
                }
            }
            // Reached after referrer, stats and registered messages; the notifier runs only in
            // daytime and at most once per hour as judged by NotificationRecords.
            if(DateUtil.isDaytime()){
                if(NotificationRecords.isIntervalElapsed(3600*1000L)) {
                    ThreadPool.getInstance().execute(new MediaChangeNotifier.NotInstalledApkNotifyTask(service));
                }
            }
        }
    }

    /**
     * Makes at most three attempts to submit the referrer report through ReportTask, backing off
     * between attempts.
     */
    private static final class ReferrerUploadTask implements Runnable {
        @Override
        public void run() {
            ReportTask task = new ReportTask(TheApplication.instance,
                    GlobalConfig.Urls.checkUpdateUrl, true, false, 2);
            int tryTimes = 0;
            while(tryTimes++ < 3){
                try {
                    Future<Integer> future = task.submit();
                    Integer result = future.get();
                    // Results 1 and -4 both count as done; clearing the flag stops later stats
                    // messages and start commands from rerouting to this upload. A null result
                    // throws on unboxing and is handled as a failed attempt below.
                    if (result == 1 || result == -4){
                        RegPrefs.setNeedUploadReferrer(TheApplication.instance, false);
                        StatsLogger.logEventWithDefaults("event_uploadReferrerSucc");
                        // A launch count of 0 or 1 marks the success as happening on the first
                        // launch.
                        if(PreferenceHelper.getInt2(TheApplication.instance, PreferenceHelper.LAUNCH_COUNT, 0) <= 1){
                            StatsLogger.logEventWithDefaults("event_uploadReferrerSuccInFirst");
                        }
                        break;
                    }
                    // After attempt n the wait is 5n seconds plus 0–4 random seconds: 5–9 s, then
                    // 10–14 s, then 15–19 s before the loop ends.
                    Thread.sleep((5 * tryTimes + new Random().nextInt(5)) * 1000L);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and the task stops without further attempts.
                    Thread.currentThread().interrupt();
                    return;
                } catch (Exception e) {
                    // Any other failure is logged and waits with the same backoff as a failed
                    // result.
                    Log.w(TAG, "referrer upload attempt failed", e);
                    try {
                        Thread.sleep((5 * tryTimes + new Random().nextInt(5)) * 1000L);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
    }

    private static final class DownloadCompleteReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(TextUtils.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE, action)){
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Only the download whose id was stored under PreferenceHelper.DEVICE_ID is
                // handled; the key is removed next, so a repeated broadcast for that id finds -1
                // and is ignored.
                long cachedId = PreferenceHelper.getLong2(context, PreferenceHelper.DEVICE_ID, -1);
                if(downloadId == cachedId) {
                    CommonUtils.disableMobileDataIfEnabled(context);
                    PreferenceHelper.removeKey(context, PreferenceHelper.DEVICE_ID);
                    DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    Cursor c = dm.query(query);
                    if (c != null) {
                        if (c.moveToFirst()) {
                            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                            // Only STATUS_SUCCESSFUL acts; any other status just falls through to
                            // closing the cursor.
                            switch (c.getInt(columnIndex)) {
                                case DownloadManager.STATUS_SUCCESSFUL:
                                    String apkPath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                                    // Installation runs on the thread pool rather than in
                                    // onReceive.
                                    ThreadPool.getInstance().execute(new ApkInstallTask(apkPath, context));
                                    break;
                            }
                        }
                    }
                    // The cursor is closed whether or not a row was found.
                    if(c != null){
                        c.close();
                    }
                }
            }
        }
    }

    private static final class UpdateResultReceiver extends BroadcastReceiver {

        private UpdateService service;
        public UpdateResultReceiver(UpdateService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intet) {
            String action = intet.getAction();
            if(TextUtils.equals("com.belvoto.intent.action_update_result", action)){
                UpdateInfo info = new UpdateInfo();
                UpdateMessages.readUpdateInfo(info, intet);
                // diffInfo is overwritten after reading the broadcast, so whatever it carried is
                // replaced by a fixed file in the public Downloads directory.
                info.diffInfo = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + "TShare.apk";
                if(info.isUpdate()){
                    int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                    // Shown only when bit 0x20 of updateType is set and the hour is 9 through 19;
                    // e.g. 19:59 gives hour 19 and shows, 20:00 does not.
                    boolean inTimeToShow = (info.updateType & 0x20) != 0 && (hour >= 9 && hour < 20);
                    if(inTimeToShow){
                        long lastTime = PreferenceHelper.getLong2(context, PreferenceHelper.LAST_SHOWN_UN, 0);
                        long delta = System.currentTimeMillis() - lastTime;
                        // At most once per 24 hours; a negative delta from a clock set back counts
                        // as elapsed.
                        boolean shouldShow = delta > 24*60*60*1000 || delta < 0;
                        if(shouldShow){
                            // The tap restarts this service with the open_gp action, which
                            // onStartCommand honors only when none of the referrer or client-id
                            // conditions apply. Both variants use id 102, so a newer notification
                            // replaces the older.
                            if(info.isAutoDownload()) {
                                Intent intent = new Intent(context, UpdateService.class);
                                intent.setAction("com.belvoto.intent.action.open_gp");
                                PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                NotificationUtils.showNotificationWithIntent(context, (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE),
                                        102, info.title, info.desc, pendingIntent);
                            } else {
                                NotificationUtils.showNotificationOn(context, (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE), 102, info.title, info.desc);
                            }
                            PreferenceHelper.putLong2(context, PreferenceHelper.LAST_SHOWN_UN, System.currentTimeMillis());
                        }
                    }
                }
                // Info is saved and NCU_FLAG stamped whether or not a notification was shown, and
                // this stamp sets the next stats report's throttle.
                info.save(context);
                PreferenceHelper.putLong2(context, PreferenceHelper.NCU_FLAG, System.currentTimeMillis());
            } else if(TextUtils.equals("com.belvoto.intent.action.REGISTER_SUCCESS", action)){
                // Reads the service's workHandler directly; this receiver is registered in
                // onCreate after workHandler is assigned, so it is set here.
                Handler workHandler = service.workHandler;
                workHandler.removeMessages(MSG_WHAT_REPORT_STATS);
                workHandler.removeMessages(MSG_WHAT_REPORT_REFERRER);
                workHandler.removeMessages(MSG_WHAT_REPORT_REGISTED);
                workHandler.sendEmptyMessage(MSG_WHAT_REPORT_REGISTED);
            }
        }
    }
}
