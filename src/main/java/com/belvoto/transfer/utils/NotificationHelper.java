package com.belvoto.transfer.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import org.common.lib.utils.ServiceUtils;

/**
 * Builds and posts a notification from a NotificationConfig; a null config does nothing.
 */
public class NotificationHelper {
	private static final String TAG = NotificationHelper.class.getSimpleName();
	
	public static void showNotification(Context context, NotificationConfig notificationConfig) {
		if (notificationConfig != null) {
			int notifyId = notificationConfig.notifyId;
			// Ids below 4168 throw, so they never reach the manager.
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
			NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
			if (largeIcon != null) {
				style.a = largeIcon;
				hasLargeIcon = true;
			}
			if (!TextUtils.isEmpty(title)) {
				style.a(title);
			}
			if (!TextUtils.isEmpty(text)) {
				style.b(text);
			}
			// The style is applied only when a large icon is set; title and text alone do not
			// apply it.
			if (hasLargeIcon) {
				builder.setStyle(style);
			}
			builder.a(smallIconRes);
			if (bigPicture != null) {
				builder.g = bigPicture;
			}
			if (!TextUtils.isEmpty(number)) {
				builder.d(number);
			}
			if (!TextUtils.isEmpty(subText)) {
				builder.c(subText);
			}
			if (!TextUtils.isEmpty(ticker)) {
				builder.a(ticker);
			}
			if (!TextUtils.isEmpty(bigText)) {
				builder.b(bigText);
			}
			builder.a(autoCancel);
			if (contentIntent != null) {
				builder.d = contentIntent;
			}
			if (deleteIntent != null) {
				builder.a(deleteIntent);
			}
			Notification notification = builder.b(-1).build();
			try {
				if (noClear) {
					// Added after build() because the flag is set on the built Notification.
					notification.flags |= Notification.FLAG_NO_CLEAR;
				}
				// Failures while posting are swallowed.
				manager.notify(notifyId, notification);
			} catch (Exception exp) {
			}
		}
	}
}
