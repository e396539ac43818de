/*
 * Reads screen size and density from a context's display metrics, converts dp to pixels, and
 * formats a timestamp as hours and minutes.
 */
package org.galvalor.sdk.utils;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class ScreenUtil {

    /**
     * Width and height are cached but refreshed on every call, so they follow rotation.
     */
    private static int screenWidth = 0;

    private static int screenHeight = 0;

    /**
     * Density is read once and reused for every later conversion, whatever context is passed.
     */
    private static float density = 0;


    public static int getScreenWidth(Context context) {
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();

        screenWidth = dm.widthPixels;

        return screenWidth;
    }

    public static int getScreenHeight(Context context) {
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();

        screenHeight = dm.heightPixels;

        return screenHeight;
    }

    public static int dpToPx(Context context, float dpValue) {
        if (density == 0) {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            density = displayMetrics.density;
        }
        // Adds 0.5 to round: 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
        return (int) (density * dpValue + 0.5f);
    }

    public static String formatTime(long time, Context context) {
        SimpleDateFormat mSimpleDateFormat;
        if (DateFormat.is24HourFormat(context)) {
            mSimpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

        } else {
            // The 12-hour pattern has no AM/PM marker, so 1 PM shows as 01:00.
            mSimpleDateFormat = new SimpleDateFormat("hh:mm", Locale.getDefault());
        }
        // Uses the default time zone to turn the millisecond value into clock time.
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(time);
        return mSimpleDateFormat.format(mCalendar.getTime());

    }
}
