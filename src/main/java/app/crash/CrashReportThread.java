/*
 * Background thread that builds a crash report and hands it off, then kills the process. It fills
 * the owner's reportProps with package, signature, certificate, APK, channel and version data,
 * logs the stack trace with its causes and writes a summary to crash/crash.log. It then logs
 * settings and the activity history, dumps logcat and build.prop either inline or through the main
 * looper, and copies ANR traces. Finally it starts the upload activity or service with the bean,
 * waits 2 s and kills the process. The steps run in this order because the bean reads vCode
 * collected at the start.
 */
package app.crash;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;

import org.hera.crash.upload.HeraCrashService;
import org.hera.crash.upload.HeraCrashUploadActivity;

import app.util.FileUtils;

final class CrashReportThread extends Thread {

    final CrashHandler owner;
    final Throwable crash;
    final Thread crashedThread;

    CrashReportThread(CrashHandler owner, Thread crashedThread, Throwable crash) {
        this.owner = owner;
        this.crashedThread = crashedThread;
        this.crash = crash;
    }

    @Override
    public final void run() {
        Looper.prepare();
        try {
            Context context = this.owner.appContext;
            PackageManager pm = context.getPackageManager();
            String pkg = context.getPackageName();
            // GET_SIGNATURES makes packageInfo.signatures available for the sig and cert
            // properties below.
            int flags = PackageManager.GET_SIGNATURES;
            PackageInfo packageInfo = pm.getPackageInfo(pkg, flags);
            // pkg is stored before the null check, so it is present even without package info.
            this.owner.reportProps.put("pkg", context.getPackageName());
            if (packageInfo != null) {
                this.owner.reportProps.put("vCode", String.valueOf(packageInfo.versionCode));
                // system is true only when the FLAG_SYSTEM bit is set.
                boolean system = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM;
                this.owner.reportProps.put("system", String.valueOf(system));
                String source = pm.getInstallerPackageName(pkg);
                // Properties is a Hashtable and rejects null values, so String.valueOf turns a
                // missing installer into the text "null".
                this.owner.reportProps.put("source", String.valueOf(source));
                try {
                    // Each optional property has its own try, so one failure leaves the others and
                    // the remaining steps intact.
                    this.owner.reportProps.put("sig", String.valueOf(FileUtils.toHex(FileUtils.digestSignatures(packageInfo.signatures))));
                } catch (Exception ignored) {

                }
                try {
                    String certProp = CrashHandler.getIssuerDns(packageInfo.signatures);
                    // A null issuer result becomes the text "null" before URL encoding.
                    this.owner.reportProps.put("cert", URLEncoder.encode(String.valueOf(certProp), "UTF-8"));
                } catch (Exception ignored) {

                }
                try {
                    // apk is "NA" without a source path, "RD" when the path is not a readable
                    // regular file, and otherwise the file digest.
                    if (TextUtils.isEmpty(packageInfo.applicationInfo.publicSourceDir)) {
                        this.owner.reportProps.put("apk", "NA");
                    } else {
                        File apkFile = new File(packageInfo.applicationInfo.publicSourceDir);
                        if (!apkFile.isFile() || !apkFile.canRead()) {
                            this.owner.reportProps.put("apk", "RD");
                        } else {
                            this.owner.reportProps.put("apk", String.valueOf(FileUtils.digestFile(apkFile)));
                        }
                    }
                } catch (Exception ignored) {

                }
            }
        } catch (Exception ignored) {

        }
        // channel is stored only when non-empty; otherwise crash.log shows "null" for it.
        String channel = this.owner.config.getChannel();

        if (!TextUtils.isEmpty(channel)) {
            this.owner.reportProps.put("channel", channel);
        }
        // Sits outside any try, and Properties rejects null values, so config.versionName must be
        // set before a crash.
        this.owner.reportProps.put("vName", this.owner.config.versionName);


        Log.e("hera.process", "CRASH LOG START...");
        Log.i("hera.process", "release1.0.3");
        // Logs counters from the "c_g_s" preferences with defaults 0 and null/-1 when the keys are
        // missing.
        Log.i("hera.process", "igc: " + this.owner.appContext.getSharedPreferences("c_g_s", Context.MODE_PRIVATE).getInt("cc", 0));
        Log.i("hera.process", "lv: " + this.owner.appContext.getSharedPreferences("c_g_s", Context.MODE_PRIVATE).getString("l_a_v", null) + ", " + this.owner.appContext.getSharedPreferences("c_g_s", Context.MODE_PRIVATE).getInt("l_a_v_c", -1));

        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        // The top-level trace already contains "Caused by" sections; the loop then prints each
        // cause again in full.
        this.crash.printStackTrace(printWriter);
        Throwable cause = this.crash.getCause();
        while (null != cause) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        String stackTrace = result.toString();
        printWriter.close();
        this.owner.reportProps.put("STACK_TRACE", stackTrace);
        Log.e("hera.process", stackTrace);
        try {
            // mkdir creates only the last level; the logcat dump also uses this folder as its
            // working directory.
            final File fileRoot = new File(this.owner.appContext.getFilesDir(), "crash");
            if (!fileRoot.exists()) {
                fileRoot.mkdir();
            }
            // The stream does not append, so each crash overwrites the previous crash.log.
            try (FileOutputStream fileOutputStream = new FileOutputStream(new File(fileRoot, "crash.log"))) {
            // Brace-enclosed, comma-separated key=value list; keys read without a default print
            // "null" when absent, and the newline after apk comes before its comma.
            StringBuilder builderInfo = new StringBuilder();
            builderInfo.append('{');
            builderInfo.append("STACK_TRACE=");
            builderInfo.append(this.owner.reportProps.getProperty("STACK_TRACE", "?"));
            builderInfo.append(',');
            builderInfo.append("pkg=");
            builderInfo.append(this.owner.reportProps.getProperty("pkg","?"));
            builderInfo.append(',');
            builderInfo.append("source=");
            builderInfo.append(this.owner.reportProps.getProperty("source"));
            builderInfo.append(",");
            builderInfo.append("\n");
            builderInfo.append("sig=");
            builderInfo.append(this.owner.reportProps.getProperty("sig"));
            builderInfo.append(",");
            builderInfo.append("\n");
            builderInfo.append("cert=");
            builderInfo.append(this.owner.reportProps.getProperty("cert"));
            builderInfo.append(",");
            builderInfo.append("\n");
            builderInfo.append("apk=");
            builderInfo.append(this.owner.reportProps.getProperty("apk"));
            builderInfo.append("\n");
            builderInfo.append(",");
            builderInfo.append("vName=");
            builderInfo.append(this.owner.reportProps.getProperty("vName","?"));
            builderInfo.append(',');
            builderInfo.append("vCode=");
            builderInfo.append(this.owner.reportProps.getProperty("vCode","?"));
            builderInfo.append(',');
            builderInfo.append("system=");
            builderInfo.append(this.owner.reportProps.getProperty("system", "false"));
            builderInfo.append(',');
            builderInfo.append("time=");
            builderInfo.append(System.currentTimeMillis());
            builderInfo.append(',');
            builderInfo.append("channel=");
            builderInfo.append(this.owner.reportProps.getProperty("channel"));
            builderInfo.append("}");
            builderInfo.append('\n');
            final String logInfo = builderInfo.toString();
            // getBytes uses the platform default charset.
            fileOutputStream.write(logInfo.getBytes());
            fileOutputStream.close();
            }
        } catch (Exception ex) {
            Log.e("hera.process", "Failed to write crash log.", ex);
        }
        {
            StringBuilder builder = new StringBuilder("AlwaysFinishActivity = ");
            Context context = this.owner.appContext;
            boolean priorEnabled;
            // From API 17 the setting is read from Settings.Global, before that from
            // Settings.System; an unset value counts as 0, meaning false.
            if (Build.VERSION.SDK_INT >= 17) {
                priorEnabled = Settings.Global.getInt(context.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) == 1;
            } else {
                priorEnabled = Settings.System.getInt(context.getContentResolver(), Settings.System.ALWAYS_FINISH_ACTIVITIES, 0) == 1;
            }
            Log.i("hera.process", builder.append(priorEnabled).toString());
        }
        // Activity history is printed oldest first.
        Log.i("hera.process", "Activity: " + ActivityTracker.dumpEntries());
        Log.i("hera.process", "CRASH LOG END");
        // From API 23 on, the dumps are queued on the main looper while this thread continues. The
        // 2 s sleep below gives them time to run before the kill. A crash of the main thread has
        // ended its looper, so they then run here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || crashedThread == this.owner.appContext.getMainLooper().getThread()) {
            CrashDumps.saveLogcat(this.owner.appContext.getFilesDir());
            CrashDumps.saveBuildProp(this.owner.appContext.getFilesDir());
        } else {
            // The message code 1 is ignored; any message triggers both dumps.
            new CleanupMessageHandler(this, this.owner.appContext.getMainLooper()).sendEmptyMessage(1);
        }
        // ANR traces are always copied on this thread, whatever the API level.
        CrashDumps.copyAnrTraces(this.owner.appContext.getFilesDir(), this.owner.appContext.getPackageName());
        // useActivity selects the upload activity, which needs NEW_TASK because it starts from an
        // application context, or the upload service; both carry the bean under "upload_bean".
        if (this.owner.config.useActivity) {
            Intent startUploadIntent = new Intent(this.owner.appContext, HeraCrashUploadActivity.class);
            startUploadIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.owner.putUploadBean(startUploadIntent);
            owner.appContext.startActivity(startUploadIntent);
        } else {
            Intent intent = new Intent(this.owner.appContext, HeraCrashService.class);
            this.owner.putUploadBean(intent);
            this.owner.appContext.startService(intent);
        }
        try {
            // An interrupt only shortens the wait; the kill still follows.
            Thread.sleep(2000);
        } catch (InterruptedException ex) {
        }
        android.os.Process.killProcess(android.os.Process.myPid());
        Looper.loop();
    }
}
