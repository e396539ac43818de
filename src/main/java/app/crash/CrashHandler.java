/*
 * Uncaught-exception handler that decides per crash whether to kill the process, report, or
 * delegate to the previous handler. It stores each crash time in the "c_g_s" preferences; a crash
 * more than 10 s after the previous one starts a CrashReportThread, which fills reportProps and
 * later calls putUploadBean. Crashes within 10 s are throttled, and after any path that does not
 * kill, the tracked activity is finished. appContext, reportProps and config are shared with the
 * report thread.
 */
package app.crash;

import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Properties;

import org.hera.crash.upload.UploadBean;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    final Context appContext;
    final Properties reportProps;
    /**
     * Public and set from outside; may be null, and every use checks for that.
     */
    public Thread.UncaughtExceptionHandler defaultHandler;
    org.hera.crash.CrashConfig config;
    /**
     * Counts crashes of this handler instance that were not killed by the checker; its value
     * selects the throttled behaviour.
     */
    private int uncaughtCount = 0;

    public CrashHandler(Context context, org.hera.crash.CrashConfig config) {
        this.reportProps = new Properties();
        this.appContext = context.getApplicationContext();
        this.config = config;
    }

    // Builds the upload bean from the config and the collected properties and attaches it to the intent
    void putUploadBean(Intent intent) {
        UploadBean bean = new UploadBean();
        org.hera.crash.CrashConfig crashConfig = this.config;
        String clientId;
        // The client id is created once and written back into the config, so later beans reuse it.
        if (!TextUtils.isEmpty(crashConfig.clientId)) {
            clientId = crashConfig.clientId;
        } else {
            clientId = crashConfig.createClientId();
            crashConfig.clientId = clientId;
        }
        bean.clientId = clientId;
        bean.product = this.config.product;
        bean.productKey = this.config.productKey;
        // vCode comes from reportProps, which the report thread fills first; "?" if it was never
        // collected.
        bean.versionCode = this.reportProps.getProperty("vCode", "?");
        bean.versionName = this.config.versionName;
        bean.extraInfo = this.config.getExtraInfo();
        intent.putExtra("upload_bean", bean);
    }

    /**
     * Appends each signing certificate's issuer DN followed by "|"; trim strips only whitespace,
     * so the trailing "|" stays. Any parse failure, including null signatures, returns null for
     * the whole result, and an empty array gives "".
     */
    static String getIssuerDns(Signature[] signatures) {
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            StringBuilder stringBuilder = new StringBuilder();
            for (Signature signature : signatures) {
                X509Certificate cert = (X509Certificate)certFactory.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
                stringBuilder.append(cert.getIssuerDN().toString());
                stringBuilder.append("|");
            }
            return stringBuilder.toString().trim();
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable e) {
        try {
            long currentTime = System.currentTimeMillis();
            // The previous time is read before the new one is stored, so the check compares
            // against the prior crash; the default 0 means a first-ever crash always passes it.
            long lastCrashTime = appContext.getSharedPreferences("c_g_s", Context.MODE_PRIVATE).getLong("l_crash_time", 0);
            appContext.getSharedPreferences("c_g_s", Context.MODE_PRIVATE).edit().putLong("l_crash_time", currentTime).apply();
            // 外部判断要不要杀死进程
            if (null != config.checker && config.checker.shouldKill()) {
                android.os.Process.killProcess(android.os.Process.myPid());
                return;
            } else {
                this.uncaughtCount++;
                // For example, a previous crash at 100000 ms and this one at 105000 ms differ by
                // 5000 ≤ 10000, so the throttled branch runs.
                if ((currentTime - lastCrashTime) > 10000L) {
                    boolean handled = false;
                    if (e != null) {
                        new CrashReportThread(this, thread, e).start();
                        handled = true;
                    }
                    // handled stays false only for a null throwable, which is then passed to the
                    // default handler.
                    if (!handled) {
                        if (null != this.defaultHandler) {
                            this.defaultHandler.uncaughtException(thread, e);
                        }
                    }
                } else {
                    Log.d("hera.process", "Too many crashes");
                    Log.i("hera.process", "ignore crashes  uncaughtExceptionCount=" + uncaughtCount);
                    // A count of 1 here means this instance's first crash came within 10 s of one
                    // recorded earlier, so the process is killed at once; later throttled crashes
                    // go to the default handler unless it is itself a CrashHandler.
                    if (uncaughtCount == 1) {
                        // first uncaughtExpection
                        android.os.Process.killProcess(android.os.Process.myPid());
                        return;
                    } else {
                        Log.d("hera.process", "ph: " + this.defaultHandler);
                        if (null != defaultHandler && !(this.defaultHandler instanceof CrashHandler)) {
                            this.defaultHandler.uncaughtException(thread, e);
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        // Reached on every path that does not return early, including the report path, where the
        // report thread is still running.
        ActivityTracker.finishTrackedActivity();
    }
}
