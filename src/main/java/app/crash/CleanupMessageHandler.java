/*
 * Runs the logcat and build.prop dumps on the looper it is bound to, for any message it receives,
 * ignoring the message contents; the crash report thread binds it to the main looper.
 */
package app.crash;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class CleanupMessageHandler extends Handler {

    final CrashReportThread crashThread;

    CleanupMessageHandler(CrashReportThread crashReportThread, Looper mainLooper) {
        super(mainLooper);
        this.crashThread = crashReportThread;
    }

    @Override
    public final void handleMessage(Message msg) {
        CrashDumps.saveLogcat(this.crashThread.owner.appContext.getFilesDir());
        CrashDumps.saveBuildProp(this.crashThread.owner.appContext.getFilesDir());
    }
}
