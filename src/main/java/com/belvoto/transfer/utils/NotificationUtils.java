/*
 * Builds and posts status-bar notifications: a standard one whose tap opens an activity chosen by
 * notification id, and a custom-view one used for media. All go through the system
 * NotificationManager, and the large icon bitmap is decoded once and kept in a static field for
 * later calls.
 */
package com.belvoto.transfer.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.widget.RemoteViews;

import com.belvoto.NewMainActivity;
import com.belvoto.R;
import com.belvoto.transfer.AppLinkActivity;
import com.belvoto.transfer.MainActivity;
import common.notification.NotificationTask;

public final class NotificationUtils {

    private static Bitmap largeIcon;

    public static void showNotification(Context context, String title, String message) {
        // Uses id 101, which makes showNotificationWithIntent open MainActivity on tap.
        showNotificationOn(context, (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE), 101, title, message);
    }

    public static void cancelNotification(Context context, int id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    public static void showNotificationOn(Context context, NotificationManager manager, int id, String title, String message) {
        showNotificationWithIntent(context, manager, id, title, message, null);
    }

    public static void showNotificationWithIntent(Context context, NotificationManager manager, int id, String title, String message, PendingIntent pendingIntent) {
        int icon = R.drawable.ic_launcher;
        if (largeIcon == null) {
            largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
        }
        // Cancelling first removes any notification already posted under this id before the new
        // one replaces it.
        manager.cancel(id);
        // Id 101 launches MainActivity and any other id launches NewMainActivity; this intent is
        // used only when the caller passed no PendingIntent.
        Intent launchIntent = id == 101 ? AppLinkActivity.createIntent(context, MainActivity.class) : AppLinkActivity.createIntent(context, NewMainActivity.class);
        if (pendingIntent == null) {
            pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // Marked ongoing and auto-cancel, so it can't be swiped away but disappears when tapped;
        // API 21 and above get the white small icon.
        Notification notification = new Notification.Builder(context).setContentTitle(title).setSmallIcon(Build.VERSION.SDK_INT >= 21 ? R.drawable.icon_notify_white : icon).setLargeIcon(largeIcon).setOngoing(true).setTicker(title).setAutoCancel(true).setContentText(message).setContentIntent(pendingIntent).getNotification();
        // The priority field exists only from API 16 on, hence the version check.
        if (Build.VERSION.SDK_INT > 15) {
            notification.priority = 2;
        }
        manager.notify(id, notification);
    }

    public static void showMediaNotification(Context context, String title, RemoteViews view, int mediaType, int flags) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        intent.putExtra("mediaType", mediaType);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // NotificationTask.isBit2Set(flags) decides auto-cancel and isBit1Set(flags) whether the
        // user can clear it; media notifications always use id 103.
        showCustomNotification(context, title, view, pendingIntent, NotificationTask.isBit2Set(flags), NotificationTask.isBit1Set(flags), 103);
    }

    public static void showCustomNotification(Context context, String title, RemoteViews view, PendingIntent pendingIntent, boolean autoCancel, boolean clearable, int id) {
        Notification notification = new Notification.Builder(context).setSmallIcon(Build.VERSION.SDK_INT >= 21 ? R.drawable.icon_notify_white : R.drawable.ic_launcher).setContent(view).setAutoCancel(autoCancel).setContentIntent(pendingIntent).setTicker(title).getNotification();
        if (!clearable) {
            // Without this flag, the notification would be removed by the user's clear-all action.
            notification.flags |= Notification.FLAG_NO_CLEAR;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // Errors from notify are swallowed; the notification is then simply not shown.
            manager.notify(id, notification);
        } catch (Exception e) {
        }
    }
}
