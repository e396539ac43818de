/*
 * Keeps the account's credit as a long in the private "credit" preferences; addCredit reads the
 * stored value, adds to it and saves the sum back through saveCredit.
 */
package com.belvoto.transfer.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Record the credit of current account.
 *
 */
final public class CreditStore {


    /**
     * Writes credit_count, and also credit_old_count when toSync is true, in one apply() so both
     * keys change together; apply() writes asynchronously.
     */
    public static void saveCredit(Context context, long count, boolean toSync) {
        SharedPreferences pref = context.getSharedPreferences("credit", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("credit_count", count);
        if (toSync) {
            editor.putLong("credit_old_count", count);
        }
        editor.apply();
    }

    public static long getCredit(Context context) {
        SharedPreferences pref = context.getSharedPreferences("credit", Context.MODE_PRIVATE);
        return pref.getLong("credit_count", 0);
    }

    public static long addCredit(Context context, long count, boolean toSync) {
        // A missing value reads as 0, so adding 5 to an empty store saves and returns 5.
        long credit = getCredit(context) + count;
        saveCredit(context, credit, toSync);
        return credit;
    }
}
