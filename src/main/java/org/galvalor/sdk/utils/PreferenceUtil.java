package org.galvalor.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferenceUtil {
	public static void putBoolean(String paramString, Context paramContext, String param1String, boolean param1isTrue) {
		// Mode 4 is Context.MODE_MULTI_PROCESS, and commit writes synchronously on the calling
		// thread.
		SharedPreferences.Editor localEditor = paramContext.getSharedPreferences(paramString, 4).edit();
		localEditor.putBoolean(param1String, param1isTrue);
		localEditor.commit();
	}
}
