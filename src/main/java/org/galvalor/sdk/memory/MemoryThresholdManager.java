/*
 * Holds process-wide memory threshold state in a lazily created singleton: the application
 * context, the sample count and maximum, and a handler that stores each computed threshold. A
 * calculation thread posts its result to this handler, which copies it into the threshold field
 * and persists it under the last-threshold preference key.
 */
package org.galvalor.sdk.memory;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.galvalor.sdk.utils.PrefsUtils;

public class MemoryThresholdManager {

	private static MemoryThresholdManager instance;

	public Context context;

	public Handler handler;

	public boolean debug;

	private int threshold;

	public int maxThreshold;

	public int sampleCount;

	/**
	 * Static, so samples loaded by any calculation run are shared by every later reader of this
	 * list.
	 */
	static final List<Integer> thresholdHistory = new ArrayList<>();

	private MemoryThresholdManager(Context paramContext) {
		this.debug = false;

		// The no-argument Handler binds to the constructing thread's looper, so the threshold is
		// written and persisted there rather than on the calculation thread.
		this.handler = new Handler() {

			@Override
			public final void handleMessage(Message msg) {
				MemoryThresholdManager.this.threshold = msg.arg1;
				if (MemoryThresholdManager.this.debug) {
					Log.e("MemoryThreshold", "当前阈值" + MemoryThresholdManager.this.threshold);

				}
				PrefsUtils.putInt(MemoryThresholdManager.this.context, "last.threshold.memory",
								  MemoryThresholdManager.this.threshold);
			}
		};

		// Only the application context is kept, so the singleton does not hold on to an activity.
		this.context = paramContext.getApplicationContext();
	}

	public static MemoryThresholdManager getInstance(Context paramContext) {
		if (instance == null) {
			synchronized (MemoryThresholdManager.class) {
				instance = new MemoryThresholdManager(paramContext.getApplicationContext());
			}
		}
		return instance;
	}
}
