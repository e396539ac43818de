// Stand-in for the hera crash SDK's entry (org.hera.crash.CrashReporter). The SDK's handler is bundled in the
// app as app.crash: init installs app.crash.CrashHandler as the default uncaught-exception handler (chained to
// the previous one) and registers app.crash.ActivityTracker for the activity trail in the report.
package org.hera.crash;

import android.app.Application;

import app.crash.ActivityTracker;
import app.crash.CrashHandler;

public final class CrashReporter {
    private static boolean initialized;

    private CrashReporter() {
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static synchronized void init(Application app, CrashConfig config) {
        if (initialized) {
            return;
        }
        CrashHandler handler = new CrashHandler(app, config);
        handler.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(handler);
        app.registerActivityLifecycleCallbacks(new ActivityTracker());
        initialized = true;
    }
}
