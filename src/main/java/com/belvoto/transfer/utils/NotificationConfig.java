/*
 * Mutable holder of the options NotificationHelper reads to build and post one notification.
 */
package com.belvoto.transfer.utils;

import android.app.PendingIntent;
import android.graphics.Bitmap;

public final class NotificationConfig {
	public int notifyId;
	public Bitmap largeIcon;
	public String title;
	public String text;
	public int smallIconRes;
	public Bitmap bigPicture;
	public String contentInfo;
	public String subText;
	public String ticker;
	public String bigText;

	/**
	 * Defaults: the notification dismisses on tap and can be cleared. Both intents are optional.
	 */
	public boolean autoCancel = true;
	public boolean noClear = false;
	public PendingIntent contentIntent = null;
	public PendingIntent deleteIntent = null;

	@Override
	public final String toString() {
		return super.toString();
	}
}
