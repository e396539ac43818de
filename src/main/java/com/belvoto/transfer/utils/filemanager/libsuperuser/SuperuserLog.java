/*
 * Static logging gate: a message reaches logcat under one fixed tag, marked with a category
 * letter, only when logging is enabled, the category's bit is set in the mask and no handler is
 * set. The three public methods use bits 1, 2 and 4, and the default mask 0xFFFF lets all three
 * through.
 */
package com.belvoto.transfer.utils.filemanager.libsuperuser;

import android.os.Looper;
import android.util.Log;

public final class SuperuserLog {

    private static boolean enabled = false;
    private static int logMask = 0xFFFF;

    /**
     * Custom handler for log messages.
     *
     */
    public interface LogHandler {

    }

    private static LogHandler handler = null;
    private static boolean ready = true;

    private static void log(int logbit, String tag, String msg) {
        // Messages are only written to logcat when no custom handler is set.
        if (enabled && (logMask & logbit) == logbit && handler == null) {
            // A space is added only when the message does not already start with one or with a
            // bracket: "[sh] ls" with tag O gives "[libsuperuser][O][sh] ls", while "ls" gives
            // "[libsuperuser][O] ls".
            Log.d("libsuperuser", "[libsuperuser][" + tag + "]" +
                    ((msg.startsWith("[") || msg.startsWith(" ")) ? "" : " ") +
                    msg);
        }
    }

    public static void logGeneral(String msg) {
        log(1, "G", msg);
    }

    public static void logCommand(String msg) {
        log(2, "C", msg);
    }

    public static void logOutput(String msg) {
        log(4, "O", msg);
    }

    public static boolean isEnabled() {
        return enabled && ready;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() != null &&
                Looper.myLooper() == Looper.getMainLooper();
    }
}
