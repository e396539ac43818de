/*
 * Reads and writes values in the SharedPreferences file named by PREF_NAME, using the public key
 * constants, and builds a few counters and timestamps on them. Every method opens the file itself,
 * so callers pass only a Context and a key. Some writes use apply, which saves in the background,
 * and others use commit, which writes before returning; putBooleanInFile is the only writer that
 * can target another file.
 */
package com.belvoto.transfer.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

public final class PreferenceHelper {

    /**
     * These keys and PREF_NAME are non-final, so reassigning one changes which entry every method
     * in this class reads or writes.
     */
    public static String ACCOUNT_NAME = "account_name";
    public static String ACCOUNT_HEAD_PHOTO = "account_head_photo";
    public static String ACCOUNT_ENCODED_NAME = "account_encoded_name";
    public static String SUPPORT_CREDIT = "support_credit";
    public static String AUTO_SHOW_LOTTERY = "auto_show_lottery_in_user_center";
    public static String ENABLE_INDIA_AVATAR = "enable_india_avatar";
    public static String SEND_TOTAL_COUNT = "send_total_count";
    public static String RECEIVED_TOTAL_COUNT = "received_total_count";
    public static String VIDEO_TOTAL_SIZE = "video_total_size";
    public static String MUSIC_TOTAL_SIZE = "music_total_size";
    public static String PICTURE_TOTAL_SIZE = "picture_total_size";
    public static String APP_TOTAL_SIZE = "app_total_size";
    public static String OTHER_TOTAL_SIZE = "other_total_size";
    public static String LAST_SHARED = "last_shared";
    public static String LAST_SHARE_LOCAL_FILES = "last_share_local_files";
    public static String LAST_CLICK_CENTER_PHOTO = "last_click_center_photo";
    public static String LAST_USE = "last_use";
    public static String LAUNCH_COUNT = "lc";
    public static String NCU_FLAG = "n_c_u";
    public static String LAST_SHOWN_UN = "l_s_un";
    public static String LAST_SHOWN_UPDATE_DIALOG = "l_s_ud";
    public static String TRANSFER_COUNT = "tfc";
    public static String PERFECT_TRANSFER_COUNT = "perfect_transfer_count";
    public static String LAST_SHOW_SHARE_SPEED_DIALOG = "last_show_share_transfer_speed_dialog";
    public static String CLICK_COUNT = "cc";
    public static String DEVICE_ID = "d_id";
    public static String LAST_SHOWN_RED_DOT_AD_TS = "l_s_rd_a_ts";
    public static String FM_LAST_SHOW_RED_DOT_AD = "fm_l_s_rd_a_od";
    public static String LAST_MAIN_SHOW_RED_DOT = "l_m_s_r_d";
    public static String LAST_RED_DOT_FLAG = "l_g_r_f_rd";
    public static String RECENT_NAMES_KEY = "u";
    public static String MAIN_LAST_SHAKE_AD = "main_last_shake_ad";
    public static String HOT_SHARE_LAST_SHOW_RED_DOT = "hotShareLastShowRedDot";
    public static String RECOMMEND_LAST_SHOW_RED_DOT = "recommendLastShowRedDot";
    public static String LAST_READ_CONTACTS = "last_read_contacts";
    public static String NOTIFY_NOT_INSTALLED_APK_IDS = "notify_not_installed_apk_ids";
    public static String PREF_NAME = "TShare";
    public static String HAVE_SHOWN_LOCKER = "have_shown_locker";

    public static void putString2(Context context, String key, String value) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static void removeKey(Context context, String key) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().remove(key).commit();
    }

    public static void putBooleanInFile(Context context, String file, String key, boolean value) {
        // commit writes before returning, so the value is saved when this call ends; putBoolean2
        // reuses this method for the default file.
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }

    public static void putBoolean2(Context context, String key, boolean value) {
        putBooleanInFile(context, PREF_NAME, key, value);
    }

    public static void putInt2(Context context, String key, int value) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    public static void putLong2(Context context, String key, long value) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putLong(key, value).commit();
    }

    public static String getString2(Context context, String key) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(key, null);
    }

    public static boolean getBoolean2(Context context, String key, boolean defaultValue) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }

    public static boolean isFlagSet(Context context, String key) {
        return getBoolean2(context, key, false);
    }

    /**
     * Checks only that the key is present, whatever type of value is stored under it.
     */
    public static boolean containsKey(Context context, String key) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).contains(key);
    }

    public static int getInt2(Context context, String key, int defaultValue) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt(key, defaultValue);
    }

    public static long getLong2(Context context, String key, long defaultValue) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getLong(key, defaultValue);
    }

    /**
     * Increments the launch count and stamps LAST_USE in one edit, returning true only when no
     * launch was recorded before: a missing or 0 count gives true and saves 1, a stored 1 gives
     * false and saves 2.
     */
    public static boolean recordLaunch(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int count = prefs.getInt(LAUNCH_COUNT, 0);
        prefs.edit().putInt(LAUNCH_COUNT, count + 1).putLong(LAST_USE, System.currentTimeMillis()).apply();
        return count == 0;
    }

    public static int getTransferCount(Context context) {
        return getInt2(context, TRANSFER_COUNT, 0);
    }

    public static int getClickCount(Context context) {
        return getInt2(context, CLICK_COUNT, 0);
    }

    public static boolean isRedDotAdExpired(Context context) {
        long time = getLong2(context, FM_LAST_SHOW_RED_DOT_AD, 0);
        // 86400000 ms is 24 hours; a timestamp never stored reads as 0 and also counts as expired.
        return time == 0 || System.currentTimeMillis() - time > 86400000L;
    }

    /**
     * Null or empty names are ignored; because the values form a set, adding a name already
     * present changes nothing.
     */
    public static void addRecentName(Context context, String name) {
        if (!TextUtils.isEmpty(name)) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            Set<String> names = prefs.getStringSet(RECENT_NAMES_KEY, null);
            if (names == null) {
                names = new HashSet<>();
            } else {
                // The stored set must not be modified in place, or the change is not saved.
                names = new HashSet<>(names);
            }
            names.add(name);
            prefs.edit().putStringSet(RECENT_NAMES_KEY, names).apply();
        }
    }

    public static long addLongValue(Context context, String key, long delta) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Clamped at zero: a stored 5 with delta -8 saves and returns 0, not -3.
        long value = Math.max(0, prefs.getLong(key, 0) + delta);
        prefs.edit().putLong(key, value).apply();
        return value;
    }

    public static int incrementCount(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Math.max keeps the count from going negative when the int wraps: a stored
        // Integer.MAX_VALUE plus 1 becomes Integer.MIN_VALUE, which is saved as 0.
        int value = Math.max(0, prefs.getInt(key, 0) + 1);
        prefs.edit().putInt(key, value).apply();
        return value;
    }
}
