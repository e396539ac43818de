/*
 * Reads and writes values in the private "reg" SharedPreferences file. Missing strings fall back
 * to null or the given default, and missing booleans to false.
 */
package com.belvoto.transfer.utils;

import android.content.Context;

final public class RegPrefs {

    public static String getClientId(Context context) {
        return context.getSharedPreferences("reg", Context.MODE_PRIVATE)
                .getString("client_id", null);
    }


    public static String getString3(Context context, String key, String defaultValue) {
        return context.getSharedPreferences("reg", Context.MODE_PRIVATE)
                .getString(key, defaultValue);
    }

    public static void setNeedUploadReferrer(Context context, boolean value) {
        context.getSharedPreferences("reg", Context.MODE_PRIVATE)
                .edit().putBoolean("need_upload_referrer", value).commit();
    }

    public static boolean getBoolean3(Context context, String key) {
        return context.getSharedPreferences("reg", Context.MODE_PRIVATE).getBoolean(key, false);
    }


}
