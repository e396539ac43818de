package common.crashcollector;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.belvoto.transfer.TheApplication;
import com.belvoto.transfer.utils.PreferenceHelper;

/**
 * Collects the app state that goes with a crash report: the installed version, how often the app
 * was launched and how many screens were open.
 */
public final class CrashCollector {

    private static CrashCollector instance;

    private final Context context;

    private CrashCollector(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static void init(Context context) {
        getInstance(context);
    }

    public static synchronized CrashCollector getInstance(Context context) {
        if (instance == null) {
            instance = new CrashCollector(context);
        }
        return instance;
    }

    public String getCrashInfo() {
        StringBuilder sb = new StringBuilder();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            sb.append("version=").append(info.versionName).append('(').append(info.versionCode).append(")\n");
        } catch (Exception e) {
            sb.append("version=unknown\n");
        }
        sb.append("launch_count=").append(PreferenceHelper.getInt2(context, PreferenceHelper.LAUNCH_COUNT, 0)).append('\n');
        sb.append("open_screens=").append(TheApplication.launchCount).append('\n');
        return sb.toString();
    }
}
