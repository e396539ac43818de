/*
 * Builds a notification about transferred APK files whose apps are not installed. A preference
 * holds a comma-separated list of history record ids. The task loads those records from the
 * transfer history provider and opens each record's file as an APK archive. It keeps only ids
 * whose package is missing on the device and writes the narrowed list back. It then shows up to
 * three app icons with a count and a tap target that opens the history screen for the ids shown.
 */
package com.belvoto.transfer.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.belvoto.R;
import com.belvoto.transfer.HistoryActivity;
import com.belvoto.transfer.db.TransferHistoryContentProvider;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Holds only the notification task, {@link NotInstalledApkNotifyTask}.
 */
public final class MediaChangeNotifier {

	public static final class NotInstalledApkNotifyTask implements Runnable {
		final Context context;

		public NotInstalledApkNotifyTask(final Context context) {
			this.context = context;
		}

		@SuppressWarnings("deprecation")
		@Override
		public void run() {
			String data = PreferenceHelper.getString2(context,
					PreferenceHelper.NOTIFY_NOT_INSTALLED_APK_IDS);
			if (TextUtils.isEmpty(data)) {
				return;
			}
			StringBuilder sb = new StringBuilder();
			// Builds one "_id=?" per id, joined with OR, and passes the ids as arguments: "4,9"
			// becomes "_id=? OR _id=?" with {"4","9"}.
			String[] ids = data.split(",");
			for (int x = 0; x < ids.length; ++x) {
				if (sb.length() > 0) {
					sb.append(" OR ");
				}
				sb.append("_id=?");
			}

			Cursor cursor = context.getContentResolver().query(
					TransferHistoryContentProvider.CONTENT_URI,
					new String[] { "_id", "data" }, sb.toString(), ids,
					"date");
			StringBuilder shownIds = new StringBuilder();
			StringBuilder notify_ids = new StringBuilder();
			ArrayList<Drawable> icons = new ArrayList<Drawable>();
			HashSet<String> packages = new HashSet<String>();
			int apps_cnt = 0;
			if (cursor != null && cursor.moveToFirst()) {
				PackageManager pm = context.getPackageManager();
				do {
					long id = cursor.getLong(0);
					String file = cursor.getString(1);
					PackageInfo pi = pm
							.getPackageArchiveInfo(file, 0);
					// Files that do not parse as an archive are skipped. The duplicate check only
					// covers packages that already got an icon, so more copies of other packages
					// still reach the install check.
					if (pi == null || packages.contains(pi.packageName)) {
						continue;
					}
					try {
						// If the lookup succeeds, the package is installed and the record is
						// dropped; NameNotFoundException means it is missing, so the record goes
						// on.
						pm.getPackageInfo(pi.packageName, 0);
						continue;
					} catch (PackageManager.NameNotFoundException e) { // not installed
					}
					if (notify_ids.length() > 0) {
						notify_ids.append(",");
					}
					notify_ids.append(id);
					// Once three icons are held, later records are still added to notify_ids but
					// get no icon.
					if (icons.size() >= 3) {
						continue;
					}
					ApplicationInfo appInfo = pi.applicationInfo;
					if (appInfo == null) {
						continue;
					}
					// Pointing both source paths at the archive lets loadIcon read the icon out of
					// the APK file rather than from an installed app.
					appInfo.sourceDir = file;
					appInfo.publicSourceDir = file;
					Drawable icon = appInfo.loadIcon(pm);
					if (icon != null) {
						icons.add(icon);
						if (shownIds.length() > 0) {
							shownIds.append(",");
						}
						shownIds.append(id);
						packages.add(pi.packageName);
					}
				} while (cursor.moveToNext());
			}
			if (cursor != null) {
				cursor.close();
			}
			// The stored list is rewritten with only the ids still uninstalled, or removed when
			// none remain, so installed apps fall off before the next run.
			if (notify_ids.length() == 0) {
				PreferenceHelper.removeKey(context,
						PreferenceHelper.NOTIFY_NOT_INSTALLED_APK_IDS);
			} else {
				PreferenceHelper.putString2(context,
						PreferenceHelper.NOTIFY_NOT_INSTALLED_APK_IDS,
						notify_ids.toString());
			}
			// apps_cnt is the number of icons, at most 3, not the full count in notify_ids. The
			// text shown uses this number.
			if ((apps_cnt = icons.size()) == 0) {
				return;
			}
			RemoteViews rv = new RemoteViews(
					"com.belvoto",
					R.layout.notification_media_change_layout);
			String content = context.getString(
					R.string.notification_you_have_x_apps_not_installed,
					apps_cnt);
			rv.setTextViewText(R.id.tvItemContent, content);
			int[] img_views = new int[] { R.id.ivItemIcon1,
					R.id.ivItemIcon2, R.id.ivItemIcon3 };
			// Only the image views filled here are made visible.
			for (int k = 0; k < apps_cnt && k < 3; ++k) {
				int resId = img_views[k];
				rv.setImageViewBitmap(resId,
						DrawableUtils.toBitmap(icons.get(k)));
				rv.setInt(resId, "setVisibility", View.VISIBLE);
			}
			// FLAG_UPDATE_CURRENT replaces the extras of any pending intent already registered
			// with the same request code, so the history screen gets the latest shownIds.
			PendingIntent notice = PendingIntent.getActivity(
					context, 16,
					HistoryActivity.createIntent(context,
							shownIds.toString()), PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationUtils.showCustomNotification(context, content, // title
					rv, notice, true, true,
					104);
			// commit() writes the time of this notification synchronously before run returns.
			context.getSharedPreferences("notification_task", Context.MODE_PRIVATE).edit()
					.putLong("lt", System.currentTimeMillis()).commit();
		}
	}
}
