/*
 * Writes a throwable's message, when it is not empty, and then its full stack trace, as two
 * error-level log entries.
 */
package com.belvoto.transfer.utils;

import android.text.TextUtils;
import android.util.Log;

public final class ErrorLogger {

	public static void logThrowable (Throwable throwable) {
		String stackTrace = Log.getStackTraceString(throwable);
		String errorMsg = throwable.getMessage();
		if (!TextUtils.isEmpty(errorMsg)) {
			Log.e("L", errorMsg);
		}
		Log.e("L", stackTrace);
	}
}
