/*
 * Writes one boolean to a named preferences file opened in multi-process mode.
 */
package org.galvalor.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferenceUtil {
	/**
	 * MODE_MULTI_PROCESS makes getSharedPreferences reload the file if another process changed it.
	 */
	public static void putBoolean(String prefsName, Context context, String key, boolean value) {
		// commit writes synchronously on the calling thread.
		SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS).edit();
		editor.putBoolean(key, value);
		// The success flag that commit returns is not checked.
		editor.commit();
	}
}
