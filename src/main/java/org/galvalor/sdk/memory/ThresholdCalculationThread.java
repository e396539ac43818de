/*
 * Runs one threshold calculation off the main thread. It loads stored memory samples into the
 * manager's shared history, derives a threshold from them, hands the result to the manager's
 * handler for saving, and records the time the calculation finished. The manager's context and
 * sampleCount must be set before the thread starts.
 */
package org.galvalor.sdk.memory;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;

import org.galvalor.sdk.utils.PrefsUtils;
import org.galvalor.sdk.utils.ThresholdCalculator;

public final class ThresholdCalculationThread extends Thread {

	final MemoryThresholdManager manager;

	public ThresholdCalculationThread(MemoryThresholdManager paramMemoryThresholdManager) {
		this.manager = paramMemoryThresholdManager;
	}

	@Override
	public final void run() {
		// 加载采样的阈值
		int currentPosition = PrefsUtils.getInt(this.manager.context, "key.memory", -1);
		// A stored position of -1 (the default) or 0 skips loading, leaving the shared history as
		// it already is.
		if (currentPosition > 0) {
			// Walks back sampleCount keys from the latest position: position 10 with sampleCount 3
			// reads keys "10", "9" and "8", and any missing key yields 80.
			for (int i = currentPosition; i > currentPosition - this.manager.sampleCount; i--) {
				MemoryThresholdManager.thresholdHistory.add(PrefsUtils.getInt(this.manager.context, String.valueOf(i), 80));
			}
		}

		// 计算阈值,然后发送message给handler,让计算后的阈值存到SharedPreference里面
        Message message = Message.obtain();
        message.arg1 = ThresholdCalculator.getInstance().calculateThreshold(MemoryThresholdManager.thresholdHistory);
        // Sending through the handler moves the store step to the handler's thread.
        this.manager.handler.sendMessage(message);

		// 阈值计算结束,记录时间戳
		Context localContext = this.manager.context;
		// The finish time goes into the separate memory_threshold_pre file, not the file
		// PrefsUtils writes.
		long millis = System.currentTimeMillis();
		SharedPreferences.Editor editor = localContext.getSharedPreferences("memory_threshold_pre", Context.MODE_PRIVATE).edit();
		editor.putLong("last.calculate.time." + "memory", millis);
		editor.apply();
	}
}
