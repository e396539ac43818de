/*
 * Date helpers for the local calendar. formatDate renders a time as year/month/day. The isSame*
 * methods decide whether two epoch-millisecond times fall in the same calendar period by comparing
 * fields of two shared calendars. The last two methods check an hour value and the current hour.
 */
package com.belvoto.transfer.utils;

import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class DateUtil {
	private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
	private final static Calendar calendarA = new GregorianCalendar();
	private final static Calendar calendarB = new GregorianCalendar();

	public static String formatDate(long time) {
		return dateFormat.format(new Date(time));
	}

	/**
	 * Loads each time into its own shared calendar in the default time zone and compares the given
	 * fields in order, stopping at the first mismatch; with no fields it returns true.
	 */
	private static boolean compareFields(long millisA, long millisB, int... fields) {
		calendarA.setTimeInMillis(millisA);
		calendarB.setTimeInMillis(millisB);
		boolean equal = true;
		for (int f : fields) {
			if (calendarA.get(f) != calendarB.get(f)) {
				equal = false;
				break;
			}
		}
		return equal;
	}

	public static boolean isSameYear(long millisA, long millisB) {
		return compareFields(millisA, millisB, Calendar.YEAR);
	}

	public static boolean isSameMonth(long millisA, long millisB) {
		return compareFields(millisA, millisB, Calendar.YEAR, Calendar.MONTH);
	}

	public static boolean isSameWeek(long millisA, long millisB) {
		// A week may span New Year, so the week number is compared for times less than eight days
		// apart only; the same number a year or more apart is another week.
		return Math.abs(millisA - millisB) < DateUtils.WEEK_IN_MILLIS + DateUtils.DAY_IN_MILLIS
				&& compareFields(millisA, millisB, Calendar.WEEK_OF_YEAR);
	}

	public static boolean isSameDay(long millisA, long millisB) {
		return compareFields(millisA, millisB, Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_YEAR);
	}

	public static boolean isSameHour(long millisA, long millisB) {
		return compareFields(millisA, millisB, Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_YEAR, Calendar.HOUR_OF_DAY);
	}

	/**
	 * Accepts 0 through 24 inclusive, so 24 passes while 25 and -1 fail.
	 */
	public static boolean isValidHour(int h) {
		return 0 <= h && h <= 24;
	}

	/**
	 * True from 9:00 up to 20:59 local time; at 21:00 it returns false.
	 */
	public static boolean isDaytime() {
		Calendar calendar = Calendar.getInstance();
		int h = calendar.get(Calendar.HOUR_OF_DAY);
		return 9 <= h && h < 21;
	}
}
