/*
 * Records activity lifecycle events as "SimpleName.event" strings in a shared 50-slot ring buffer
 * and keeps a weak reference to the most recently created activity. All state is static, so every
 * instance writes to the same buffer and reference. addEntry writes under a lock, and dumpEntries
 * reads under the same lock, oldest entry first. The crash handler calls finishTrackedActivity
 * after it handles an uncaught exception.
 */
package app.crash;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Guards entries and nextIndex only; activityRef is read and written without it.
     */
    private static final Object lock = new Object();
    /**
     * entries is sized from this value once, at class initialisation, so changing capacity later
     * would not resize the array.
     */
    private static int capacity = 50;
    private static String[] entries = new String[capacity];
    private static WeakReference<Activity> activityRef;
    /**
     * Slot for the next write; once the buffer has wrapped it is also the slot of the oldest
     * entry.
     */
    private static int nextIndex = 0;

    /**
     * The string is built outside the lock, and the index wraps to 0 on reaching capacity so the
     * oldest entry is overwritten. For example, after 52 entries slots 0 and 1 hold the 51st and
     * 52nd, and nextIndex is 2.
     */
    private static void addEntry(String activityName, String event) {
        String entry = activityName + "." + event;
        synchronized (lock) {
            if (nextIndex >= capacity) {
                nextIndex = 0;
            }
            entries[nextIndex] = entry;
            nextIndex++;
        }
    }

    public static String dumpEntries() {
        synchronized (lock) {
            StringBuilder builder = new StringBuilder();
            try {
                int count = 0;
                // Reading from nextIndex to the end and then from 0 gives oldest-first order after
                // a wrap; before any wrap the first pass meets only null slots, which are skipped.
                // Output looks like "0#MainActivity.created;1#MainActivity.started;", numbered by
                // emitted entries, and an empty buffer gives "".
                for (int i = nextIndex; i < capacity; i++) {
                    if (null != entries[i]) {
                        builder.append(count);
                        builder.append("#");
                        builder.append(entries[i]);
                        builder.append(";");
                        count++;
                    }
                }

                for (int i = 0; i < nextIndex; i++) {
                    {
                        if (null != entries[i]) {
                            builder.append(count);
                            builder.append("#");
                            builder.append(entries[i]);
                            builder.append(";");
                            count++;
                        }
                    }
                }
            } catch (Exception ignored) {

            }
            return builder.toString();
        }
    }

    /**
     * Finishes the activity only while its referent is still alive; if it has been collected, the
     * reference object stays set.
     */
    static void finishTrackedActivity() {
        if (activityRef != null) {
            Activity activity = activityRef.get();
            if (activity != null) {
                activity.finish();
                activityRef = null;
            }
        }
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        addEntry(activity.getClass().getSimpleName(), "created");
        // Each creation replaces the tracked activity, so the last one created wins even while
        // earlier ones still run.
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        addEntry(activity.getClass().getSimpleName(), "started");
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        addEntry(activity.getClass().getSimpleName(), "resumed");
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        addEntry(activity.getClass().getSimpleName(), "paused");
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        addEntry(activity.getClass().getSimpleName(), "stopped");
    }

    /**
     * Saving instance state is not recorded in the buffer.
     */
    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        addEntry(activity.getClass().getSimpleName(), "destroyed");
        // Cleared only when the destroyed activity is the tracked one, so destroying an older
        // activity keeps the newer reference.
        if (activityRef != null && activity == activityRef.get()) {
            activityRef.clear();
            activityRef = null;
        }
    }
}
