/*
 * Records in private preferences that a dialog id was shown, and stamps the time of the most
 * recent show.
 */
package com.belvoto.transfer.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class ExpertDialogHelper {
	private static final String TAG = ExpertDialogHelper.class.getSimpleName();
	
	public static void markDialogShown(Context context, int dialogId) {
		SharedPreferences pref = context.getSharedPreferences("expertDialog", Context.MODE_PRIVATE);
		// The key is the id as decimal text, for example 3 becomes "3". lastTime is overwritten on
		// every call.
		pref.edit().putBoolean(String.valueOf(dialogId), true)
				.putLong("lastTime", System.currentTimeMillis())
				.apply();
	}
}
