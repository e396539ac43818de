/*
 * Launches the first usable app from a package list read from the cl__calculators asset, then runs
 * a success or failure callback. The first call loads the list on a background thread and caches
 * it in a static field; later calls reuse the cache and decide synchronously on the caller's
 * thread. Candidates are tried in file order, and trying stops at the first package that is
 * installed and yields a launch intent. Success therefore means an app was actually started, not
 * just found.
 */
package org.galvalor.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import com.belvoto.transfer.utils.IntentHelper;

/**
 * 本工具类专用用于启动第三方 App
 * 需要文件<strong> /assets/cl__calculators </strong>
 *
 */
public final class AppLauncher {
    /**
     * Null until the first load finishes; an empty asset result is stored as an empty list, so the
     * next call loads again.
     */
    private static List<String> installedApps = null;

    /**
     * 检查并启动一个APP
     *
     * @param context 上下文实例
     * @param fail    失败的后续操作
     * @param success 成功的后续操作
     */
    public static void checkAndRun(final Context context, final Runnable fail, final Runnable success) {
        // Reloads whenever nothing is cached yet or the cached list is empty.
        if (installedApps == null || installedApps.isEmpty()) {
            // Weak references let the caller's context and callbacks be collected while the load
            // runs; whichever is gone by then is simply skipped.
            final WeakReference<Context> mWCtx = new WeakReference<>(context);
            final WeakReference<Runnable> mWFail = new WeakReference<>(fail);
            final WeakReference<Runnable> mWSuccess = new WeakReference<>(success);

            new AsyncTask<Void, Void, List<String>>() {
                @Override
                protected List<String> doInBackground(Void[] params) {
                    final Context context = mWCtx.get();
                    if (context != null) {
                        return loadApps(context);
                    } else {
                        // Returning null here makes onPostExecute skip both caching and the
                        // callbacks.
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(List<String> apps) {
                    super.onPostExecute(apps);
                    if (apps != null) {
                        installedApps = apps;
                        final boolean check;
                        final Context ctx = mWCtx.get();
                        if (ctx != null) {
                            // The launch attempt runs here on the main thread; only the callback
                            // matching its outcome runs, and only if it is still reachable.
                            check = hasLaunchableApp(ctx);
                            if (!check && mWFail.get() != null) {
                                mWFail.get().run();
                                // Clearing the reference makes sure this task runs the callback at
                                // most once.
                                mWFail.clear();
                            } else if (check && mWSuccess.get() != null) {
                                mWSuccess.get().run();
                                mWSuccess.clear();
                            }
                        }
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);

        } else {
            // On the cached path both callbacks are invoked directly, so they must not be null
            // here.
            if (!hasLaunchableApp(context)) {
                fail.run();
            } else {
                success.run();
            }
        }
    }


    /**
     * Reads the asset one package name per line, keeping blank lines as entries. On an IOException
     * it returns whatever lines were read before the failure, possibly none, and the reader is
     * closed either way.
     */
    private static List<String> loadApps(Context context) {
        final AssetManager assManager = context.getApplicationContext().getAssets();
        BufferedReader reader = null;
        final List<String> list = new ArrayList<>();
        String appInfoLine;
        try {
            InputStream file = assManager.open("cl__calculators");
            reader = new BufferedReader(new InputStreamReader(file));

            while ((appInfoLine = reader.readLine()) != null) {
                list.add(appInfoLine);
            }

            return list;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        return list;
    }

    /**
     * Starts the first candidate it can rather than only checking; returns false when none is
     * installed or none yields a launch intent.
     */
    private static boolean hasLaunchableApp(Context context) {
        for (String pk : installedApps) {

            if (IntentHelper.isPackageInstalled(context, pk)) {
                if (launchApp(context, pk)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false when the package has no launch intent or starting it throws.
     */
    private static boolean launchApp(Context context, String packageName) {
        try {
            PackageManager packageManager = context.getApplicationContext().getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            if (intent != null) {
                // SINGLE_TOP reuses the app's activity if it is already on top instead of stacking
                // another copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (!(context instanceof Activity)) {
                    // Starting an activity from a non-activity context requires NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
                return true;
            }
        } catch (Exception ignore) {
        }

        return false;
    }
}
