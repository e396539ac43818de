/*
 * Holds the state of one memory boost: a context, the process cleaner, a progress listener and the
 * memory freed, which a clean callback fills in.
 */
package org.galvalor.sdk.utils;

import android.content.Context;

import java.text.NumberFormat;

import com.sword.taskmanager.processclear.ProcessCleaner;

public final class ProcessBooster {
	/**
	 * Static, so every new booster replaces it with a default-locale format capped at two fraction
	 * digits.
	 */
	public static NumberFormat numberFormat = null;
	public ProcessCleaner processCleaner;
	public ProgressListener callback;
	/**
	 * Package-private so the clean callback can write it.
	 */
	long freedMemory;
	public Context context;

	public ProcessBooster(Context context) {
		try {
			numberFormat = NumberFormat.getInstance();
			numberFormat.setMaximumFractionDigits(2);
		} catch (Exception ignore) {
		}

		this.context = context;
	}

	public interface ProgressListener {
		void onProgress(long freedMemory);
	}
}
