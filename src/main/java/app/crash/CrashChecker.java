/*
 * Reports whether the last state read from the activity log equals "org.hera.crash", and holds a
 * shared static slot for a crash handler.
 */
package app.crash;

import android.text.TextUtils;

import app.util.FileUtils;

public final class CrashChecker {
    public static CrashHandler crashHandler;

    public static boolean isCrashActivityActive() {
        String lastState = FileUtils.readActivityLog();
        return (!TextUtils.isEmpty(lastState) && "org.hera.crash".equals(lastState));
    }
}
