/*
 * Receives the cleaner's result, stores the freed amount in the booster, reports it to the
 * listener, finishes the cleaner and saves the success time.
 */
package org.galvalor.sdk.utils;

import com.sword.taskmanager.processclear.ProcessCleaner;

public final class ProcessBoosterCallback implements ProcessCleaner.CleanCallback {
	final ProcessBooster booster;

	public ProcessBoosterCallback(ProcessBooster booster) {
		this.booster = booster;
	}

	@Override
	public final void onCleaned(long freedMemory) {
		this.booster.freedMemory = freedMemory;
		// The booster's callback and processCleaner are used without checks, so both must be set
		// before cleaning ends.
		this.booster.callback.onProgress(this.booster.freedMemory);
		this.booster.processCleaner.finish();
		PrefsUtils2.putLong(this.booster.context, "last_boost_success_time", System.currentTimeMillis());
	}
}
