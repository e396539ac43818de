package org.galvalor.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferenceUtil {
	public static void putBoolean(String prefsName, Context context, String key, boolean value) {
		// Mode 4 is Context.MODE_MULTI_PROCESS, and commit writes synchronously on the calling
		// thread.
		SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, 4).edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
}
