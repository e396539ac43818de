/*
 * Builds a notification from a NotificationConfig and posts it under the config's id. A null
 * config does nothing. Ids below 4168 throw a RuntimeException before anything is built. Empty
 * strings and null bitmaps or intents are skipped, so only supplied fields reach the builder.
 * Errors raised while posting are swallowed.
 */
package com.belvoto.transfer.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import org.common.lib.utils.ServiceUtils;

public class NotificationHelper {
	private static final String TAG = NotificationHelper.class.getSimpleName();
	
	public static void showNotification(Context context, NotificationConfig notificationConfig) {
		if (notificationConfig != null) {
			int notifyId = notificationConfig.notifyId;
			if (notifyId < 4168) {
				throw new RuntimeException("notifyId=" + notifyId + ";notifyId must > GuruNotifyHelper.ID_BASE");
			}
			Bitmap largeIcon = notificationConfig.largeIcon;
			String title = notificationConfig.title;
			String text = notificationConfig.text;
			int smallIconRes = notificationConfig.smallIconRes;
			Bitmap bigPicture = notificationConfig.bigPicture;
			String number = notificationConfig.contentInfo;
			String subText = notificationConfig.subText;
			String ticker = notificationConfig.ticker;
			String bigText = notificationConfig.bigText;
			boolean autoCancel = notificationConfig.autoCancel;
			boolean noClear = notificationConfig.noClear;
			PendingIntent contentIntent = notificationConfig.contentIntent;
			PendingIntent deleteIntent = notificationConfig.deleteIntent;
			
			NotificationManager manager = (NotificationManager) ServiceUtils.getSystemService(context, Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			boolean hasLargeIcon = false;
			// Title and text go into the expanded big-picture style, separate from the collapsed
			// content title and text set below.
			NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
			if (bigPicture != null) {
				style.bigPicture(bigPicture);
				hasLargeIcon = true;
			}
			if (!TextUtils.isEmpty(title)) {
				style.setBigContentTitle(title);
			}
			if (!TextUtils.isEmpty(text)) {
				style.setSummaryText(text);
			}
			// The style is applied only when a big picture is set; title and text alone do not
			// apply it.
			if (hasLargeIcon) {
				builder.setStyle(style);
			}
			builder.setSmallIcon(smallIconRes);
			if (largeIcon != null) {
				builder.setLargeIcon(largeIcon);
			}
			if (!TextUtils.isEmpty(number)) {
				builder.setContentInfo(number);
			}
			if (!TextUtils.isEmpty(subText)) {
				builder.setSubText(subText);
			}
			if (!TextUtils.isEmpty(ticker)) {
				// The ticker string is used as the collapsed content title, and bigText as the
				// collapsed content text.
				builder.setContentTitle(ticker);
			}
			if (!TextUtils.isEmpty(bigText)) {
				builder.setContentText(bigText);
			}
			builder.setAutoCancel(autoCancel);
			if (contentIntent != null) {
				builder.setContentIntent(contentIntent);
			}
			if (deleteIntent != null) {
				builder.setDeleteIntent(deleteIntent);
			}
			// -1 sets every default bit, turning on the default sound, vibration and lights.
			Notification notification = builder.setDefaults(-1).build();
			try {
				if (noClear) {
					// Applied to the built notification, so the user cannot swipe it away.
					notification.flags |= Notification.FLAG_NO_CLEAR;
				}
				manager.notify(notifyId, notification);
			} catch (Exception exp) {
			}
		}
	}
}
