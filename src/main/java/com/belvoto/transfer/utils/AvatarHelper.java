/*
 * Picks and stores the user's avatar and display name in preferences. The avatar is an index into
 * a table of eight drawables, chosen at random on first use and kept after that. The name falls
 * back from the stored value to device accounts and then to the build's product name. Each save
 * also drops the stored encoded name, so it cannot stay stale after the name or avatar changes.
 */
package com.belvoto.transfer.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.belvoto.R;

import java.util.Random;

public final class AvatarHelper {
	public static final int[] avatarResIds = {R.drawable.img_avatar1, R.drawable.img_avatar2,
			R.drawable.img_avatar3, R.drawable.img_avatar4, R.drawable.img_avatar5, R.drawable.img_avatar6,
			R.drawable.img_avatar7, R.drawable.img_avatar8};
	
	static {
		// The swap runs once, when the class loads, and writes into the public array in place. The
		// flag's value at that moment decides which set every caller sees.
		if (AppConstants.isAdEnabled) {
			avatarResIds[0] = R.drawable.img_avatar1_india;
			avatarResIds[1] = R.drawable.img_avatar2_india;
			avatarResIds[2] = R.drawable.img_avatar3_india;
			avatarResIds[3] = R.drawable.img_avatar4_india;
			avatarResIds[4] = R.drawable.img_avatar5_india;
			avatarResIds[5] = R.drawable.img_avatar6_india;
			avatarResIds[6] = R.drawable.img_avatar7_india;
			avatarResIds[7] = R.drawable.img_avatar8_india;
		}
	}
	
	public static int getAvatarRes(int index) {
		// An index outside 0..7 falls back to the first drawable: both -1 and 8 return
		// avatarResIds[0].
		return (index < 0 || index >= avatarResIds.length) ? avatarResIds[0] : avatarResIds[index];
	}
	
	private static String getAccountName(Account account) {
        // Cuts the name at its last '@', so "name@host" gives "name". Because the index must be
        // above 0, a name that starts with '@' or has no '@' is returned whole.
        int index = account.name.lastIndexOf('@');
        return (index > 0) ? account.name.substring(0, index) : account.name;
    }
	
	public static int getAvatarIndex(final Context context) {
		// -1 marks "nothing stored yet". The random pick in 0..7 is written back, so later calls
		// return the same index.
		int icon = PreferenceHelper.getInt2(context, PreferenceHelper.ACCOUNT_HEAD_PHOTO, -1);
		if (icon == -1) {
			icon = new Random(System.currentTimeMillis()).nextInt(avatarResIds.length);
			PreferenceHelper.putInt2(context, PreferenceHelper.ACCOUNT_HEAD_PHOTO, icon);
		}
		return icon;
	}
	
	public static int getAvatar(final Context context) {
		// Unlike getAvatarRes, this indexes the array with the stored value without a range check.
		return avatarResIds[getAvatarIndex(context)];
	}
	
	public static String getUserName(final Context context) {
		String data = PreferenceHelper.getString2(context, PreferenceHelper.ACCOUNT_NAME);
		// Order of fallbacks: the stored name; the first account of the first configured account
		// type that has any; the first account of any type; Build.PRODUCT.
		if (TextUtils.isEmpty(data)) {
			final AccountManager am = AccountManager.get(context);
			final String[] accountTypes = context.getResources().getStringArray(R.array.account_types);
			for (String type : accountTypes) {
				final Account[] accounts = am.getAccountsByType(type);
				if (accounts != null && accounts.length > 0) {
					data = getAccountName(accounts[0]);
					break;
				}
			}
			if (TextUtils.isEmpty(data)) {
				Account[] accounts = am.getAccounts();
				if (accounts.length > 0) {
					data = getAccountName(accounts[0]);
				} else {
					data = Build.PRODUCT;
				}
			}
			// The name is cut to 10 characters, so a 14-character account name keeps its first 10.
			// The result is saved, and later calls return it straight from preferences.
			if (data.length() > 10) {
				data = data.substring(0, 10);
			}
			saveUserName(context, data);
		}
		return data;
	}
	
	public static void saveUserName(final Context context, final String userName) {
		// apply() writes to disk asynchronously, but the in-memory preferences are updated at
		// once, so an immediate read sees the new name.
		context.getSharedPreferences(PreferenceHelper.PREF_NAME, Context.MODE_PRIVATE).edit().putString(
				PreferenceHelper.ACCOUNT_NAME, userName).remove(PreferenceHelper.ACCOUNT_ENCODED_NAME).apply();
	}
	
	public static void saveAvatarIndex(final Context context, final int index) {
		context.getSharedPreferences(PreferenceHelper.PREF_NAME, Context.MODE_PRIVATE).edit().putInt(
				PreferenceHelper.ACCOUNT_HEAD_PHOTO, index).remove(PreferenceHelper.ACCOUNT_ENCODED_NAME).apply();
	}
}
