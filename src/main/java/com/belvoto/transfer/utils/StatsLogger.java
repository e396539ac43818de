/*
 * Records usage statistics two ways: integer counters per numeric id in the preferences file "s",
 * and Flurry events, each sent from its own DaemonThread with common device fields attached. init
 * must run before any event is logged, because putCommonParams formats the time with dateFormat,
 * which stays null until then. Named timers in startTimes let an event report the seconds elapsed
 * since startTimer.
 */
package com.belvoto.transfer.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.belvoto.transfer.network.DaemonThread;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class StatsLogger {

    private static String deviceId;
    private static SimpleDateFormat dateFormat;
    private static String productInfo;
    private static HashMap<String, Long> startTimes = new HashMap<>();

    public static void clearTimers() {
        startTimes.clear();
    }

    public static void incrementCounter(Context context, int id) {
        SharedPreferences prefs = context.getSharedPreferences("s", Context.MODE_PRIVATE);
        // The key is the id as a string; a missing counter reads as 0, so the first call stores 1.
        prefs.edit().putInt(String.valueOf(id), prefs.getInt(String.valueOf(id), 0) + 1).apply();
    }

    public static void logEvent(String eventName) {
        logEventWithDefaults(eventName);
    }

    public static void logEventWithDefaults(String eventName) {
        HashMap<String, String> params = new HashMap<>();
        putCommonParams(params);
        logFlurryEvent(eventName, params);
    }

    public static void init(Context context) {
        deviceId = CommonUtils.getDeviceId(context);
        productInfo = Build.PRODUCT + "_" + Build.VERSION.RELEASE;
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    }

    private static void putCommonParams(HashMap<String, String> params) {
        params.put("androidID", deviceId);
        params.put("product", productInfo);
        params.put("versionName", "1.6.0.1071");
        params.put("versionCode", "145");
        // Added after the caller's own entries, so a caller key with one of these names, such as
        // "time", is overwritten.
        params.put("time", dateFormat.format(new Date()));
    }

    public static void startTimer(String name) {
        // uptimeMillis doesn't count deep sleep; starting the same name again replaces its start
        // time.
        startTimes.put(name, SystemClock.uptimeMillis());
    }

    public static long getElapsedSeconds(String name) {
        if (!TextUtils.isEmpty(name)) {
            Long start = startTimes.get(name);
            if (start != null) {
                // Truncated to whole seconds: a start at 10000 ms and a current time of 12999 ms
                // give 2. Unknown or empty names give 0.
                return (SystemClock.uptimeMillis() - start) / 1000;
            }
        }
        return 0;
    }

    public static void logEventWithValue(String eventName, String key, Object value) {
        HashMap<String, String> params = new HashMap<>();
        params.put(key, String.valueOf(value));
        putCommonParams(params);
        logFlurryEvent(eventName, params);
    }

    public static void logEventWithValueAndDefaults(String eventName, String key, Object value) {
        HashMap<String, String> params = new HashMap<>();
        params.put(key, String.valueOf(value));
        putCommonParams(params);
        logFlurryEvent(eventName, params);
    }

    private static void logFlurryEvent(final String eventName, final HashMap<String, String> params) {
        new DaemonThread() {
            public final void run() {
                // Every caller here adds the common fields first, so params is non-empty and the
                // event goes out with its parameters.
                if (params == null || params.isEmpty()) {
                    FlurryAgent.logEvent(eventName);
                } else {
                    FlurryAgent.logEvent(eventName, params);
                }
            }
        }.start();
    }

    public static Map<String, ?> getAllStats(Context context) {
        return context.getSharedPreferences("s", Context.MODE_PRIVATE).getAll();
    }

    public static boolean hasStats(Context context) {
        return context.getSharedPreferences("s", Context.MODE_PRIVATE).getAll().size() > 0;
    }

    /**
     * Removes every counter written by incrementCounter.
     */
    public static void clearStats(Context context) {
        context.getSharedPreferences("s", Context.MODE_PRIVATE).edit().clear().apply();
    }

    public static final class EventBuilder {

        private String eventName;
        /**
         * Kept across sends, so a builder sent twice reports the same fields again, plus any added
         * in between.
         */
        private HashMap<String, String> params;

        public EventBuilder(String eventName) {
            this.params = new HashMap<>();
            this.eventName = eventName;
        }

        public final EventBuilder put(String key, Object value) {
            params.put(key, String.valueOf(value));
            return this;
        }

        public final void send() {
            putCommonParams(params);
            logFlurryEvent(eventName, params);
        }

        public final void flush() {
            putCommonParams(params);
            logFlurryEvent(eventName, params);
        }

        /**
         * Adds elapsed_time as whole seconds since startTimer(timerName), or 0 if that timer was
         * never started.
         */
        public final void sendTimed(String timerName) {
            Long start = startTimes.get(timerName);
            params.put("elapsed_time", String.valueOf(start == null ? 0 : (SystemClock.uptimeMillis() - start) / 1000));
            putCommonParams(params);
            logFlurryEvent(eventName, params);
        }
    }
}
