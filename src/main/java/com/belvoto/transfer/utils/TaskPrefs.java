/*
 * Keeps per-task counters and run-time records in the private preferences file named task.
 * recordTime appends the current time to a comma-separated list stored under the task id.
 * checkAllowed reads that list back to decide whether the task's run limit for its interval is
 * used up. clearKey, getLong3 and addLong manage other named long values in the same file.
 */
package com.belvoto.transfer.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.belvoto.transfer.model2.Task;

public final class TaskPrefs {
	private static final String PREFS_NAME = "task";

	/**
	 * Null or empty names are ignored; commit writes the removal synchronously.
	 */
	public static void clearKey(Context context, String name) {
		if (TextUtils.isEmpty(name)) {
			return;
		}
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove(name).commit();
	}

	public static long getLong3(Context context, String name) {
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		return pref.getLong(name, 0);
	}

	public static void addLong(Context context, String name, long value) {
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		// The sum is clamped at 0, so a stored 5 plus -8 leaves 0.
		long old = pref.getLong(name, 0);
		long n = old + value;
		if (n < 0) {
			n = 0;
		}
		pref.edit().putLong(name, n).apply();
	}

	public static void recordTime(Context context, long id) {
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		String key = String.valueOf(id);
		String old = pref.getString(key, null);
		if (TextUtils.isEmpty(old)) {
			pref.edit().putString(key, String.valueOf(System.currentTimeMillis())).apply();
		} else {
			pref.edit().putString(key, old + "," + System.currentTimeMillis()).apply();
		}
	}

	/**
	 * 检查是否在当前interval的范围内已经超过times的限制。
	 */
	public static boolean checkAllowed(Context context, Task task, int[] remains) {
		// remains[0] starts at task.times and, after each recorded time, holds times minus the
		// matching runs so far. Example: with times 2, interval 2 and two records from earlier
		// today, count reaches 1 and then 2, remains[0] ends at 0 and false is returned.
		if (remains != null) {
			remains[0] = task.times;
		}
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		String key = String.valueOf(task.id);
		String old = pref.getString(key, null);
		boolean allowed = false;
		if (TextUtils.isEmpty(old)) {
			allowed = true;
		} else {
			// Entries that do not parse as numbers are skipped by the catch below.
			String[] olds = old.split(",");
			long current = System.currentTimeMillis();
			int count = 0;
			int times = task.times;
			allowed = true;
			for (String o : olds) {
				try {
					long time = Long.parseLong(o);
					if (current <= time) { // 记录的时间不早于当前时间，不允许执行
						if (remains != null) {
							remains[0] = 0;
						}
						return false;
					}

					// Interval 0 allows at once; 1 to 5 count records in the same hour, day, week,
					// month or year as now; 6 counts every record; any other value counts nothing.
					switch (task.intervalTime) {
						case 0: return true;
						case 1: {
							if (DateUtil.isSameHour(time, current)) {
								++count;
							}
							break;
						}
						case 2: {
							if (DateUtil.isSameDay(time, current)) {
								++count;
							}
							break;
						}
						case 3: {
							if (DateUtil.isSameWeek(time, current)) {
								++count;
							}
							break;
						}
						case 4: {
							if (DateUtil.isSameMonth(time, current)) {
								++count;
							}
							break;
						}
						case 5: {
							if (DateUtil.isSameYear(time, current)) {
								++count;
							}
							break;
						}
						case 6: {
							++count;
							break;
						}
					}

					if (remains != null) {
						remains[0] = times - count;
					}
					// 在当前interval已经执行了times次了，不应该再执行
					if (count >= times) {
						allowed = false;
						break;
					}
				} catch (Exception e) {
				}
			}
		}
		return allowed;
	}
}
