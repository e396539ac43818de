/*
 * Sets up the whole process at startup: crash reporting, analytics, screen metrics, background
 * flags and the update service, then lock-screen and utility modules. Work in onCreate runs in
 * every process of the app, except the blocks guarded by the process name "com.belvoto". Results
 * are shared through public static fields (instance, screen size, tracker, upgraded) and through
 * AppConstants, some of which a separate thread fills later. The SafeHandler sends a delayed
 * message back to onMessage, which starts UpdateService a second time five seconds after onCreate.
 * onTerminate unregisters the screen receiver and clears the UtilsConfig statics.
 */
package com.belvoto.transfer;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Build;
import android.os.Message;
import android.support.multidex.MultiDex;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.facebook.FacebookSdk;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.rommel.rx.Rx;
import com.belvoto.R;
import com.belvoto.imageloader.core.ImageCache;
import com.belvoto.transfer.net.UpdateInfo;
import com.belvoto.transfer.utils.AppConstants;
import com.belvoto.transfer.utils.CommonUtils;
import com.belvoto.transfer.utils.DeviceRoomManager;
import com.belvoto.transfer.utils.MessageBus;
import com.belvoto.transfer.utils.PreferenceHelper;
import com.belvoto.transfer.utils.SafeHandler;
import com.belvoto.transfer.utils.StatsLogger;
import com.belvoto.transfer.utils.ThumbnailLoader;

import common.notification.NotificationManager2;
import common.crashcollector.CrashCollector;
import common.util.GlobalConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.base.lib.util.CarrierUtil;
import org.base.lib.util.ClientInfo;
import org.base.lib.util.ProcessUtil;
import org.enceladus.appexit.manager.AppExitCallback;
import org.enceladus.appexit.manager.AppExitManager;
import org.enceladus.callshow.CallShow;
import org.hera.crash.CrashConfig;
import org.hera.crash.CrashReporter;
import org.mimas.notify.NotifyManager;
import org.galvalor.sdk.batterylocker.core.BatteryLocker;
import org.galvalor.sdk.batterylocker.core.LockerConfig;
import org.galvalor.sdk.settings.LockScreenSettings;
import org.galvalor.sdk.settings.SettingsCallback;
import org.galvalor.sdk.callback.LockerCallback;
import org.galvalor.stark.core.PackageMonitor;
import org.galvalor.stark.core.StarkConfig;
import org.galvalor.utils.UtilsCallbacks;
import org.galvalor.utils.UtilsConfig;
import org.uma.UmaGlobals;

public class TheApplication extends Application implements SafeHandler.MessageCallback {
    /**
     * Set at the start of onCreate; the crash config callbacks and the notification counters read
     * it later.
     */
    public static Context instance;

    /**
     * Filled in onCreate from the default display's size, in pixels, as is screenHeight.
     */
    public static int screenWidth;

    public static int screenHeight;

    private static final int START_SERVICE_MSG = 100;
    public static Class<?> serviceClass;

    public static int launchCount;

    public static Tracker tracker;

    /**
     * Set only when onCreate finds a stored version code from 1 to 144.
     */
    public static boolean upgraded = false;

    /**
     * Messages posted to this handler come back to onMessage on this object.
     */
    private SafeHandler handler = new SafeHandler(this);

    private ConfigUpdateReceiver localBroadcastReceiver = new ConfigUpdateReceiver();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Rx is initialised here with the base context before MultiDex is installed, and again in
        // onCreate.
        Rx.init(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        // init Rx before all other threads
        try {
            // Failures from this second init are swallowed so startup continues.
            Rx.init(getApplicationContext());
        } catch (Throwable e) {
        }

        // init crash analytics
        if (!CrashReporter.isInitialized()) {
            // The guard skips a second init. The callbacks read channel, client id and crash info
            // on demand through the static instance.
            CrashReporter.init(this, new CrashConfig(
                    getString(R.string.app_name), "1.6.0.1071", "tshare") {
                @Override
                protected String getCrashInfo() {
                    return CrashCollector.getInstance(TheApplication.instance).getCrashInfo();
                }

                @Override
                public String getChannel() {
                    return ClientInfo.getChannel(TheApplication.instance, null);
                }

                @Override
                public String getClientId() {
                    return com.belvoto.transfer.utils.RegPrefs.getClientId(TheApplication.instance);
                }
            });
        }

        GlobalConfig.getInstance(instance);
        CrashCollector.init(instance);

        // Runs in parallel with the rest of onCreate. AppConstants fields set here may still hold
        // their defaults while onCreate and the first activities run.
        new Thread() {
            @Override
            public void run() {
                // Until this thread reaches each assignment, the AppConstants fields keep their
                // defaults.
                AppConstants.isTrialActive = PreferenceHelper.getBoolean2(
                        TheApplication.this, PreferenceHelper.SUPPORT_CREDIT, false);
                AppConstants.appKey = CommonUtils.getDeviceId(TheApplication.this);

                // A stored choice wins. Otherwise the flag is derived once from the operator code
                // and saved, so later launches skip the lookup. A code starting with 405 gives
                // true; an empty or null code gives false.
                if (PreferenceHelper.containsKey(TheApplication.this, PreferenceHelper.ENABLE_INDIA_AVATAR)) {
                    AppConstants.isAdEnabled = PreferenceHelper.isFlagSet(
                            TheApplication.this, PreferenceHelper.ENABLE_INDIA_AVATAR);
                } else {
                    String referrer = CarrierUtil.getOperatorCode(TheApplication.this);

                    boolean enableAvatar = !TextUtils.isEmpty(referrer) &&
                            (referrer.startsWith("404")
                                    || referrer.startsWith("405")
                                    || referrer.startsWith("406"));

                    AppConstants.isAdEnabled = enableAvatar;

                    PreferenceHelper.putBoolean2(
                            TheApplication.this, PreferenceHelper.ENABLE_INDIA_AVATAR, enableAvatar);
                }

                NotificationManager2.getInstance();
                ImageCache.init(new ImageCache.ImageCacheConfigBuilder(
                        instance, "image"));
            }
        }.start();

        // config the FlurryAgent
        FlurryAgent.setVersionName("1.6.0.1071");
        // These Flurry settings are applied before FlurryAgent.init below.
        FlurryAgent.setLogEnabled(false);
        FlurryAgent.setLogEvents(true);
        FlurryAgent.setReportLocation(true);
        FlurryAgent.setCaptureUncaughtExceptions(false);
        FlurryAgent.setPulseEnabled(false);

        // init Flurry
        FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");

        StatsLogger.init(this);

        // Thumbnails are sized to the full display, e.g. 1080 by 1920 on a screen of that size.
        Point size = new Point();
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        display.getSize(size);

        screenWidth = size.x;
        screenHeight = size.y;
        ThumbnailLoader thumbnailLoader = ThumbnailLoader.getInstance();
        thumbnailLoader.thumbWidth = size.x;
        thumbnailLoader.thumbHeight = size.y;

        MessageBus.init();
        DeviceRoomManager.getInstance();

        // start UpdateService
        startService(new Intent(TheApplication.this, UpdateService.class));

        // Registers for a local broadcast with this action; only broadcasts sent through
        // LocalBroadcastManager inside this process arrive here.
        LocalBroadcastManager.getInstance(this).registerReceiver(localBroadcastReceiver,
                new IntentFilter("com.apus.launcher.action.FUD"));

        // UpdateService was started just above and is started again after 5000 ms, when onMessage
        // handles this message.
        handler.sendEmptyMessageDelayed(START_SERVICE_MSG, 5000);

        // clear old update info
        int oldVersionCode = PreferenceHelper.getInt2(this, "v", 0);

        // A fresh install reads 0 and is skipped. A stored 140 clears the old update info, stores
        // 145 and sets upgraded, while 145 or above does nothing.
        if (oldVersionCode > 0 && 145 > oldVersionCode) {
            UpdateInfo.clear2(this);
            PreferenceHelper.putInt2(this, "v", 145);

            upgraded = true;
        }

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

        // Kept in the static tracker field for use elsewhere. Uncaught exceptions are not reported
        // through it, and activities are tracked automatically.
        tracker = analytics.newTracker("UA-00000000-0");

        // stop reporting uncaught exceptions
        tracker.enableExceptionReporting(false);

        // enable activity auto tracking (API >= 14)
        tracker.enableAutoActivityTracking(true);

        // config facebook
        FacebookSdk.sdkInitialize(getApplicationContext());

        String processName = ProcessUtil.getCurrentProcessName();
        // Everything above runs in every process of the app. The lock-screen setup below runs only
        // in the process named com.belvoto.
        if (TextUtils.equals("com.belvoto", processName)) {
            // The lock-screen settings supply the context that the package monitor, the battery
            // locker and UmaGlobals below all use.
            LockScreenSettings lockScreen = LockScreenSettings.getInstance(this.getApplicationContext());

            LockerConfig.Builder lockerConfigBuilder = new LockerConfig.Builder();
            // Opens SettingActivity from the application context, which needs
            // FLAG_ACTIVITY_NEW_TASK; launch failures are ignored.
            lockerConfigBuilder.settingsCallback = new SettingsCallback() {
                @Override
                public void openSettings() {
                    try {
                        Intent intent = new Intent(TheApplication.this, SettingActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        TheApplication.this.startActivity(intent);
                    } catch (Exception e) {
                    }
                }
            };
            // Locker events are passed on as stats counters.
            lockerConfigBuilder.statsCallback = new LockerCallback() {
                @Override
                public void onLockerEvent(Context context, int event) {
                    StatsLogger.incrementCounter(context, event);
                }
            };

            PackageMonitor packageMonitor = PackageMonitor.getInstance(lockScreen.context);
            // The monitor is set up only when the config key "c.fb.hp.e" equals 1 and a package
            // list is present.
            if (StarkConfig.getInstance(packageMonitor.context).getInt("c.fb.hp.e", 0) == 1
                    && !TextUtils.isEmpty(StarkConfig.getInstance(packageMonitor.context).getPackages())) {
                packageMonitor.packages = new ArrayList<>(5);
                packageMonitor.receiver = new PackageMonitor.PackageReceiver(packageMonitor);
                // The list is comma separated, so "a,b" gives two entries, which replace the
                // monitor's current list.
                String[] packageNames = StarkConfig.getInstance(packageMonitor.context).getPackages().split(",");
                if (packageNames != null && packageNames.length > 0) {
                    List<String> list = Arrays.asList(packageNames);
                    if (list != null && !list.isEmpty()) {
                        packageMonitor.packages.clear();
                        packageMonitor.packages.addAll(list);
                    }
                }
                // After the refresh, the receiver is registered for package install and removal
                // broadcasts, which need the "package" data scheme; registration errors are
                // ignored.
                packageMonitor.refresh();
                if (packageMonitor.receiver != null) {
                    IntentFilter packageFilter = new IntentFilter();
                    packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
                    packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                    packageFilter.addDataScheme("package");
                    try {
                        packageMonitor.context.registerReceiver(packageMonitor.receiver, packageFilter);
                    } catch (Exception ignored) {}
                }
            }

            // The builder's callbacks go into the shared LockerConfig before BatteryLocker.init
            // runs.
            LockerConfig.instance = new LockerConfig(lockerConfigBuilder);

            BatteryLocker.init(lockScreen.context);

            UmaGlobals.context = lockScreen.context.getApplicationContext();
        }

        //----------------------------------------utilsLib-------------------------------------------

        boolean isMainProcess = TextUtils.equals("com.belvoto", processName);

        // init config
        String curProcess = ProcessUtil.getCurrentProcessName();
        // Uses the same process-name check as the lock-screen block, recomputed here for the
        // utility library config.
        UtilsConfig mConfig = UtilsConfig.getInstance(this);
        mConfig.processName = curProcess;
        mConfig.mainProcess = isMainProcess;

        // custom config
        mConfig.screenReceiverEnabled = isMainProcess;
        mConfig.notifyEnabled = true;
        // Each notification event maps to one stats counter, 10010 through 10015 in the order
        // listed below.
        UtilsCallbacks.getInstance().notifyCallback = new NotifyManager.Listener() {
            @Override
            public void onShown() {
                StatsLogger.incrementCounter(instance, 10010);
            }

            @Override
            public void onClicked() {
                StatsLogger.incrementCounter(instance, 10011);
            }

            @Override
            public void onClosed() {
                StatsLogger.incrementCounter(instance, 10012);
            }

            @Override
            public void onCleaned() {
                StatsLogger.incrementCounter(instance, 10013);
            }

            @Override
            public void onSettingShown() {
                StatsLogger.incrementCounter(instance, 10014);
            }

            @Override
            public void onSettingClicked() {
                StatsLogger.incrementCounter(instance, 10015);
            }
        };
        mConfig.appExitEnabled = true;
        // App-exit events are passed straight to the stats logger.
        UtilsCallbacks.getInstance().appExitCallback = new AppExitCallback() {
            @Override
            public void onStatistic(Context context, int event) {
                StatsLogger.incrementCounter(context, event);
            }
        };

        // init modules
        if (UtilsConfig.isInitialized()) {
            // Each module is set up in its own try block, so a failure in one does not stop the
            // others.
            Context appContext = UtilsConfig.getAppContext();
            try {
                if (mConfig.appExitEnabled) {
                    AppExitManager.init(appContext);
                    AppExitManager.setCallback(UtilsCallbacks.getInstance().appExitCallback);
                }
            } catch (Exception ignored) {}

            if (mConfig.screenReceiverEnabled) {
                try {
                    // notifyEnabled was set true above, so in the main process this condition
                    // holds unless that flag has changed since.
                    if (mConfig.notifyEnabled || mConfig.screenLockEnabled) {
                        IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
                        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
                        appContext.registerReceiver(mConfig.screenReceiver, intentFilter);
                    }
                } catch (Exception ignored) {
                }
            }

            try {
                // callShowEnabled is not set in this method; its value comes from UtilsConfig.
                if (mConfig.callShowEnabled) {
                    CallShow.checkActiveCallShowModule(appContext);
                    CallShow.setStatisticLogger(UtilsCallbacks.getInstance().callShowLogger);
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated process environments, not on production
        // devices, so this cleanup seldom runs.
        super.onTerminate();

        UtilsConfig mConfig = UtilsConfig.getInstance(this);
        Context appContext = UtilsConfig.getAppContext();

        if (appContext != null) {
            // Unregistering throws if the receiver was never registered, as outside the main
            // process; that error is ignored.
            try {
                appContext.unregisterReceiver(mConfig.screenReceiver);
            } catch (Exception e) {
            }
        }

        // Clearing both statics resets UtilsConfig, so a later getInstance call starts from
        // scratch.
        UtilsConfig.appContext = null;
        UtilsConfig.instance = null;
    }

    @Override
    public void onMessage(Message message) {
        // Only START_SERVICE_MSG is handled; any other message code is ignored.
        switch (message.what) {
            case START_SERVICE_MSG:
                startService(new Intent(TheApplication.this, UpdateService.class));
                break;
        }
    }
}
