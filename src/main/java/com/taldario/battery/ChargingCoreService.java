/*
 * Runs the charging session as a background service. startChargingService resolves a service for
 * the charging action, attaches a token built from ChargingExtras.TOKEN_SOURCE and starts it, and
 * onStartCommand accepts only intents carrying the matching token. On the first accepted start,
 * one receiver is registered for package-added and screen on/off broadcasts on a private handler
 * thread, the ChargingManager's session monitor is replaced, and a message is scheduled on its
 * main monitor. shouldRun gates the starting side, the receiving side and the receiver. onDestroy
 * unregisters the receiver, stops monitoring, releases the model and quits the thread.
 */
package com.taldario.battery;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.text.TextUtils;

import com.taldario.battery.monitor.BatteryMonitor;
import com.taldario.util.TokenUtil;

import org.shared.core.util.PackageHelper;

import java.util.List;

public final class ChargingCoreService extends Service{
    private Context appContext;
    private Handler handler;
    /**
     * Set after the first accepted start so that repeated or redelivered starts don't register the
     * receiver again or rebuild the monitors.
     */
    private boolean started = false;
    private ChargingEventReceiver receiver;

    /**
     * Does nothing when shouldRun is false. If no service resolves, the implicit action intent is
     * started unchanged. Any exception from lookup or start is swallowed, so the caller gets no
     * failure signal.
     */
    static void startChargingService(Context context){
        if (shouldRun(context)) {
            try{
                Intent intent = new Intent("com.battery.c.model.ACTION_CHARGING");
                ResolveInfo info = findChargingService(context.getPackageManager().queryIntentServices(intent, 0));
                if (info != null) {
                    String pkg = info.serviceInfo.packageName;
                    String cls = info.serviceInfo.name;
                    ComponentName cn = new ComponentName(pkg, cls);
                    // The copy keeps the action, which onStartCommand checks before it compares
                    // the token.
                    intent = new Intent(intent);
                    intent.setComponent(cn);
                }
                // onStartCommand rebuilds the token from the same source and compares strings, so
                // both sides must derive it identically.
                intent.putExtra("extra_t", TokenUtil.buildToken(ChargingExtras.TOKEN_SOURCE));
               context.startService(intent);
            }catch (Exception ignored){
            }
        }
    }

    // Prefers the launcher package, then any package containing "apus", then the first match.
    private static ResolveInfo findChargingService(List<ResolveInfo> list) {
        // A null or empty query result returns null, and the caller then starts the unresolved
        // intent.
        if (list == null || list.isEmpty()) {
            return null;
        }
        for (ResolveInfo info : list) {
            if (info.serviceInfo.packageName.equals("com.apusapps.launcher")) {
                return info;
            }
        }
        for (ResolveInfo info : list) {
            if (info.serviceInfo.packageName.contains("apus")) {
                return info;
            }
        }
        // With no preferred package present, the first match in query order wins.
        return list.get(0);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // Broadcasts for this service are delivered on this thread's looper rather than the main
        // thread. onDestroy quits it.
        HandlerThread thread = new HandlerThread("charging");
        thread.start();
        handler = new Handler(thread.getLooper());
        receiver = new ChargingEventReceiver(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stays false for a null intent, another action, or a missing or mismatched token, and the
        // service then stops itself.
        boolean div = false;
        if (intent != null) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action) && action.equals("com.battery.c.model.ACTION_CHARGING")) {
                String t = intent.getStringExtra("extra_t");
                String s = TokenUtil.buildToken(ChargingExtras.TOKEN_SOURCE);
                if (!TextUtils.isEmpty(t) && t.equals(s)) {
                    div = true;
                } else {
                    div = false;
                }
            }
        }
        // shouldRun is checked again against the application context, so a start with a valid
        // token still stops when the gate fails.
        if (div && shouldRun(appContext)) {
            if (!started) {
                IntentFilter packgeFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
                packgeFilter.addDataScheme("package");
                try {
                    // Each registration is wrapped on its own, so a failure on the package filter
                    // still lets the screen filter register.
                    registerReceiver(receiver, packgeFilter, null, handler);
                } catch (Exception ignored) {
                }
                IntentFilter screenFilter = new IntentFilter();
                screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
                screenFilter.addAction(Intent.ACTION_SCREEN_ON);
                screenFilter.setPriority(1000);
                try {
                    registerReceiver(receiver, screenFilter, null, handler);
                } catch (Exception ignored) {
                }
                // Monitoring is set up only when the manager already has a model. started is set
                // to true even without one, so a later start won't retry the setup.
                ChargingManager manager = ChargingManager.getInstance(this);
                ChargingModel model = manager.model;
                if (model != null) {
                    BatteryMonitor monitor = manager.sessionMonitor;
                    // Any previous session monitor is stopped before being replaced, so two never
                    // run at once.
                    if (monitor != null) {
                        monitor.stop();
                        manager.sessionMonitor = null;
                    }
                    monitor = new BatteryMonitor(manager.context);
                    monitor.attach(model);
                    monitor.start();
                    manager.sessionMonitor = monitor;
                    BatteryMonitor timer = manager.mainMonitor;
                    // Clearing both message ids before the delayed send leaves a single pending
                    // 257 message, due 500 ms later.
                    timer.handler.removeMessages(257);
                    timer.handler.removeMessages(258);
                    timer.handler.sendEmptyMessageDelayed(257, 500);
                }
                started = true;
            }
            // START_REDELIVER_INTENT has the system redeliver the last intent after the process is
            // killed, so the token check passes again on restart.
            return START_REDELIVER_INTENT;
        } else {
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // receiver is nulled only when unregistering succeeds.
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
                receiver = null;
            } catch (Exception ignored) {
            }
        }
        ChargingManager manager = ChargingManager.getInstance(this);
        ChargingModel model = manager.model;
        if (model != null) {
            manager.stopMonitoring();
            manager.mainMonitor.setActive(false);
            model.release();
        }
        // Quitting the looper ends the thread started in onCreate. After this, nothing can be
        // handled on it.
        if (handler != null) {
            handler.getLooper().quit();
        }
    }

    /**
     * True when this app is itself the hard-coded launcher package, or when that package's version
     * code is below 142. The result when it is absent depends on what PackageHelper.getVersionCode
     * returns.
     */
    private static boolean shouldRun(Context context) {
        return context.getPackageName().equals("com.apusapps.launcher") || 142 > PackageHelper.getVersionCode(context, "com.apusapps.launcher");
    }

    /**
     * Keeps a strong reference to the service and reads its appContext, so it is only usable while
     * the service exists.
     */
    private final static class ChargingEventReceiver extends BroadcastReceiver {
        private ChargingCoreService service;

        private ChargingEventReceiver(ChargingCoreService service){
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    ChargingManager manager = ChargingManager.getInstance(service.appContext);
                    manager.setScreenOff(false);
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    ChargingManager manager = ChargingManager.getInstance(service.appContext);
                    manager.setScreenOff(true);
                    // screenTurnedOff stays set until LockerActivity.onStart consumes it to return
                    // the pager to the main page.
                    manager.screenTurnedOff = true;
                } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                    if (shouldRun(service.appContext)) {
                        String pkg = intent.getData().getEncodedSchemeSpecificPart();
                        // Replacing installs are ignored. Only a fresh install whose package name
                        // contains the match string stops the service and calls
                        // onHostAppInstalled.
                        if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)
                                && !TextUtils.isEmpty(pkg) && pkg.contains("apus")) {
                            service.stopSelf();
                            ChargingManager.getInstance(service.appContext);
                            ChargingManager.onHostAppInstalled();
                        }
                    } else {
                        // When the gate fails, any package-added broadcast stops the service,
                        // whichever package was added.
                        service.stopSelf();
                    }
                }
            }
        }
    }
}
