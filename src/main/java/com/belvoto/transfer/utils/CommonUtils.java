/*
 * Static helpers for formatting durations, dates and byte sizes, finding storage volumes, deriving
 * a cached device key, switching mobile data through reflection, drawing QR codes, and small
 * Android checks. Failures in the reflective, storage, package and QR calls are caught and become
 * a default result (false, 0 or null) instead of an exception. getExternalStorageVolumes builds on
 * isDirectory and getTotalStorage, and getDeviceId shares its key through AppConstants.appKey.
 */
package com.belvoto.transfer.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

public final class CommonUtils {

    private static boolean isDirectory(String path) {
        File dir = new File(path);
        return dir.exists() && dir.isDirectory();
    }

    /**
     * Rounds up to whole seconds, then builds the text right to left: seconds, minutes, and an
     * hour prefix only when hours are nonzero. Examples: 30000 ms gives "0:30", 65000 ms gives
     * "01:05", 3600000 ms gives "1:00:00".
     */
    public static String formatDuration(long millis) {
        long remaining = (long) Math.ceil(millis * 1.0f / 1000.0f);
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(":%02d", (int) (remaining % 60)));
        remaining /= 60;
        int minutes = (int) (remaining % 60);
        // With zero minutes, "00" keeps two digits when an hour prefix follows, while "0" gives
        // the short form below one hour.
        if (minutes == 0) {
            sb.insert(0, remaining > 59 ? "00" : "0");
        } else {
            sb.insert(0, String.format("%02d", minutes));
        }
        remaining /= 60;
        if (remaining != 0) {
            sb.insert(0, remaining + ":");
        }
        return sb.toString();
    }

    /**
     * Fills tokens by plain case-sensitive text replacement rather than SimpleDateFormat, so "MM"
     * (month) and "mm" (minute) don't collide; only minutes are zero-padded, so "HH:mm" at 9:07
     * gives "9:07".
     */
    public static String formatDate(String format, long millis) {
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(millis);
        String result = format.replace("yyyy", cal.get(Calendar.YEAR) + "");
        return result.replace("MM", (cal.get(Calendar.MONTH) + 1) + "").replace("dd", cal.get(Calendar.DAY_OF_MONTH) + "").replace("HH", cal.get(Calendar.HOUR_OF_DAY) + "").replace("mm", String.format("%02d", cal.get(Calendar.MINUTE)));
    }

    /**
     * Key 0 holds EXTERNAL_STORAGE if it is an existing directory; key 1 holds only the first
     * colon-separated entry of SECONDARY_STORAGE, kept when it is a directory, reports a nonzero
     * size and differs from the primary path. Either key may be missing, so the result can be
     * empty.
     */
    public static SparseArray<String> getExternalStorageVolumes() {
        SparseArray<String> volumes = new SparseArray<>();
        String primary = System.getenv("EXTERNAL_STORAGE");
        if (isDirectory(primary)) {
            volumes.put(0, primary);
        }
        String secondaryPath = System.getenv("SECONDARY_STORAGE");
        if (!TextUtils.isEmpty(secondaryPath)) {
            String[] secondaries = secondaryPath.split(":");
            if (secondaries.length > 0) {
                secondaryPath = secondaries[0];
                if (isDirectory(secondaryPath) && getTotalStorage(secondaryPath) > 0 && !TextUtils.equals(primary, secondaryPath)) {
                    volumes.put(1, secondaryPath);
                }
            }
        }
        return volumes;
    }

    /**
     * Returns 0 when StatFs fails, which makes getExternalStorageVolumes skip that path; the cast
     * makes the block multiplication run in 64 bits.
     */
    private static long getTotalStorage(String path) {
        long total = 0;
        try {
            StatFs statFs = new StatFs(path);
            total = statFs.getBlockSize() * (long) statFs.getBlockCount();
        } catch (Exception e) {
        }
        return total;
    }

    /**
     * Divides by 1024 while the value exceeds 900, so the unit changes before 1024 is reached.
     * Values below 100 get two decimals in the default locale's format, larger ones none: 50 gives
     * "50.00B", 500 gives "500B", 1000000 gives "0.95MB".
     */
    public static String formatFileSize(long bytes) {
        float size = bytes;
        String unit = "B";
        if (size > 900.0f) {
            unit = "KB";
            size /= 1024.0f;
        }
        if (size > 900.0f) {
            unit = "MB";
            size /= 1024.0f;
        }
        if (size > 900.0f) {
            unit = "GB";
            size /= 1024.0f;
        }
        if (size > 900.0f) {
            unit = "TB";
            size /= 1024.0f;
        }
        if (size > 900.0f) {
            unit = "PB";
            size /= 1024.0f;
        }
        Locale locale = Locale.getDefault();
        return (size < 1.0f ? String.format(locale, "%.2f", size) : size < 10.0f ? String.format(locale, "%.2f", size) : size < 100.0f ? String.format(locale, "%.2f", size) : String.format(locale, "%.0f", size)) + unit;
    }

    /**
     * Computed once and cached in AppConstants.appKey, so later calls skip TelephonyManager; the
     * key is Md5Utils.md5 of device ID, subscriber ID and build serial joined together.
     */
    public static String getDeviceId(Context context) {
        if (!TextUtils.isEmpty(AppConstants.appKey)) {
            return AppConstants.appKey;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String key = Md5Utils.md5(tm.getDeviceId() + tm.getSubscriberId() + Build.SERIAL);
        AppConstants.appKey = key;
        return key;
    }

    /**
     * Returns the state before the call, so a caller that got true can later restore it with
     * setMobileDataEnabled(context, true).
     */
    public static boolean disableMobileDataIfEnabled(Context context) {
        boolean enabled = isMobileDataEnabled(context);
        if (enabled) {
            setMobileDataEnabled(context, false);
        }
        return enabled;
    }

    /**
     * The ConnectivityManager method is looked up by name; if it is missing or the call fails, the
     * exception is swallowed and nothing changes.
     */
    public static void setMobileDataEnabled(Context context, boolean enabled) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            Method method = ConnectivityManager.class.getMethod("setMobileDataEnabled", Boolean.TYPE);
            method.invoke(cm, enabled);
        } catch (Exception e) {
        }
    }

    public static boolean isMobileDataEnabled(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean enabled = false;
        try {
            Method method = ConnectivityManager.class.getMethod("getMobileDataEnabled");
            enabled = (Boolean) method.invoke(cm);
        } catch (Exception e) {
        }
        return enabled;
    }

    public static Bitmap createQrCode(String content, int width, int height) {
        Bitmap result = null;
        if (height != 0 && width != 0) {
            try {
                HashMap<EncodeHintType, Object> hints = new HashMap<>();
                hints.put(EncodeHintType.MARGIN, 0);
                if (!content.startsWith("http")) {
                    content = "http://" + content;
                }
                BitMatrix matrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
                int w = matrix.getWidth();
                int h = matrix.getHeight();
                int[] pixels = new int[w * h];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        // Pixels are row-major at y*w+x; set modules get the dark value, unset
                        // ones keep 0, which in ARGB_8888 is fully transparent.
                        if (matrix.get(x, y)) {
                            pixels[(y * w) + x] = -16777216;
                        }
                    }
                }
                result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                result.setPixels(pixels, 0, w, 0, 0, w, h);
            } catch (WriterException e) {
            }
        }
        return result;
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before truncating rounds positive values to the nearest pixel: density 1.5
        // and 3 dp give 4.5 + 0.5 = 5.
        return (int) (context.getResources().getDisplayMetrics().density * dp + 0.5f);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    public static boolean isSameHost(String url1, String url2) {
        // Null or empty on either side gives false; otherwise the strings are compared after
        // getHost strips the leading slash and port.
        return !TextUtils.isEmpty(url1) && !TextUtils.isEmpty(url2) && TextUtils.equals(getHost(url1), getHost(url2));
    }

    // Turns "/host:port" into "host"; any other string is returned unchanged.
    public static String getHost(String url) {
        int slash = url.indexOf("/");
        int colon = url.indexOf(":");
        // Example: "/host:8080" has slash 0 and colon 5, giving "host"; "host:8080" has slash -1
        // and comes back whole.
        return (slash != 0 || colon <= 0) ? url : url.substring(slash + 1, colon);
    }

    public static Drawable getAppIcon(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        Drawable icon = null;
        try {
            icon = pm.getApplicationInfo(packageName, 0).loadIcon(pm);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return icon;
    }

    /**
     * False when the user turned animations off in the system settings (animator scale 0).
     */
    public static boolean shouldShowAnimation(Context context) {
        // The default 1f applies when the setting is absent, so animations then count as enabled.
        return android.provider.Settings.Global.getFloat(context.getContentResolver(),
                android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f;
    }

    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= 19;
    }
}
