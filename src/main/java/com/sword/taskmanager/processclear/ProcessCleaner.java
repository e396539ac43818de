package com.sword.taskmanager.processclear;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

import com.sword.taskmanager.memory.TaskMemoryUtils;

/**
 * Stops the background processes of other apps and reports the memory freed (KB).
 */
public final class ProcessCleaner {
    private Context context;
    private CleanCallback callback;

    public ProcessCleaner(Context context, CleanCallback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    /** Runs on a worker thread (CleanTask). */
    void clean() {
        Context ctx = context;
        CleanCallback cb = callback;
        if (ctx == null) {
            return;
        }
        long before = TaskMemoryUtils.getAvailableMemory();
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    if (process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
                            || process.pkgList == null) {
                        continue;
                    }
                    for (String pkg : process.pkgList) {
                        if (!pkg.equals(ctx.getPackageName())) {
                            am.killBackgroundProcesses(pkg);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        long freed = TaskMemoryUtils.getAvailableMemory() - before;
        if (cb != null) {
            cb.onCleaned(freed > 0 ? freed : 0L);
        }
    }

    /** Drops the context and callback once the result has been taken. */
    public void finish() {
        context = null;
        callback = null;
    }

    public interface CleanCallback {
        void onCleaned(long freedMemory);
    }
}
