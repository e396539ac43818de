/*
 * Background task that posts at most one new-media notification. It checks recently added videos,
 * then songs, then pictures, then recently installed apps, and stops at the first kind that gets
 * shown. Each kind fills the same RemoteViews layout with a count text and up to three icons,
 * shows it through NotificationUtils (passing 11 for videos, 12 for pictures, 13 for songs and 14
 * for apps), and stores the item ids in SelectionState. After a notification is shown, recordShown
 * is called on the wrapped task.
 */
package com.belvoto.transfer.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.belvoto.R;
import com.belvoto.transfer.model.Picture;
import com.belvoto.transfer.model.Song;
import com.belvoto.transfer.model.Video;
import com.belvoto.transfer.network.DaemonThread;


import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public final class NotificationTask extends DaemonThread {

    private Context context;
    private common.notification.NotificationTask task;

    public NotificationTask(Context context, common.notification.NotificationTask task) {
        this.context = context;
        this.task = task;
    }

    /**
     * Shows the file at path in the given image view and makes the view visible. An empty or null
     * path leaves the view untouched and returns false.
     */
    private static boolean setIconUri(RemoteViews views, int viewId, String path) {
        boolean result = false;
        if (!TextUtils.isEmpty(path)) {
            views.setImageViewUri(viewId, Uri.fromFile(new File(path)));
            views.setInt(viewId, "setVisibility", View.VISIBLE);
            result = true;
        }
        return result;
    }

    /**
     * Bitmap variant of setIconUri: a null bitmap leaves the view as it is and returns false.
     */
    private static boolean setIconBitmap(RemoteViews views, int viewId, Bitmap bitmap) {
        boolean result = false;
        if (bitmap != null) {
            views.setImageViewBitmap(viewId, bitmap);
            views.setInt(viewId, "setVisibility", View.VISIBLE);
            result = true;
        }
        return result;
    }

    /**
     * The song notice is shown only if at least one of the first three tracks has album art. If
     * none does, the false result lets run move on to pictures.
     */
    private boolean notifySongs(ArrayList<Song> items) {
        boolean notified = false;
        int size = items.size();
        if (size != 0) {
            String content = MessageFormat.format(context.getString(R.string.notification_songs_added_content), size);
            RemoteViews views = buildNotificationViews(content);
            // albumName carries the ALBUM_KEY value read by queryAudioTracks, which is the key
            // that findAlbumArt matches.
            boolean iconFlag = setIconUri(views, R.id.ivItemIcon1, MediaScanner.findAlbumArt(context, items.get(0).albumName));
            if (size > 1) {
                // The setter is evaluated before the ||, so every slot gets filled even after
                // iconFlag is already true.
                iconFlag = setIconUri(views, R.id.ivItemIcon2, MediaScanner.findAlbumArt(context, items.get(1).albumName)) || iconFlag;
                if (size > 2) {
                    iconFlag = setIconUri(views, R.id.ivItemIcon3, MediaScanner.findAlbumArt(context, items.get(2).albumName)) || iconFlag;
                }
            }
            if (iconFlag) {
                NotificationUtils.showMediaNotification(context, content, views, 13, task.dismiss);
                HashSet<Long> songIds = new HashSet<>();
                for (Song item : items) {
                    songIds.add(item.songId);
                }
                // Replaces any earlier id set with the ids of all songs in this notice.
                SelectionState.longIds = songIds;
                notified = true;
            }
        }
        return notified;
    }

    private static RemoteViews buildNotificationViews(String content) {
        // Only the content text is set here; callers add the icons.
        RemoteViews views = new RemoteViews("com.belvoto", R.layout.notification_media_change_layout);
        views.setTextViewText(R.id.tvItemContent, content);
        return views;
    }

    private boolean notifyPictures(ArrayList<Picture> items) {
        boolean notified = false;
        int size = items.size();
        if (size != 0) {
            String content = MessageFormat.format(context.getString(R.string.notification_pictures_added_content), size);
            RemoteViews views = buildNotificationViews(content);
            ContentResolver resolver = context.getContentResolver();
            boolean iconFlag = setIconBitmap(views, R.id.ivItemIcon1, loadThumbnail(resolver, items.get(0).id));
            if (size > 1) {
                iconFlag = setIconBitmap(views, R.id.ivItemIcon2, loadThumbnail(resolver, items.get(1).id)) || iconFlag;
                if (size > 2) {
                    iconFlag = setIconBitmap(views, R.id.ivItemIcon3, loadThumbnail(resolver, items.get(2).id)) || iconFlag;
                }
            }
            if (iconFlag) {
                NotificationUtils.showMediaNotification(context, content, views, 12, task.dismiss);
                HashSet<Long> imageIds = new HashSet<>();
                for (Picture item : items) {
                    imageIds.add(item.id);
                }
                SelectionState.longIds = imageIds;
                notified = true;
            }
        }
        return notified;
    }

    /**
     * Fetches the MINI_KIND thumbnail. Any exception or OutOfMemoryError yields null, which
     * setIconBitmap treats as no icon.
     */
    private static Bitmap loadThumbnail(ContentResolver resolver, long imageId) {
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Thumbnails.getThumbnail(resolver, imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
        } catch (OutOfMemoryError | Exception ignored) {
        }
        return bitmap;
    }

    /**
     * Unlike the media notices, this one is shown whenever apps is non-empty, even if no icon
     * could be loaded.
     */
    private boolean notifyApps(Collection<PackageInfo> apps) {
        boolean notified = false;
        int size = apps.size();
        if (size != 0) {
            String content = MessageFormat.format(context.getString(R.string.notification_apps_installed_content), size);
            RemoteViews views = buildNotificationViews(content);
            int[] imageIds = new int[]{R.id.ivItemIcon1, R.id.ivItemIcon2, R.id.ivItemIcon3};
            PackageManager pm = context.getPackageManager();
            HashSet<String> pkgNames = new HashSet<>();
            int count = 0;
            for (PackageInfo app : apps) {
                // count is tested after the increment, and the loop breaks once it passes 2, so
                // imageIds is only ever indexed 0 to 2.
                int iconId = imageIds[count];
                Bitmap bitmap = null;
                ApplicationInfo applicationInfo = app.applicationInfo;
                if (applicationInfo != null) {
                    Drawable icon = applicationInfo.loadIcon(pm);
                    // Only bitmap-backed icons are used; any other Drawable type leaves the slot
                    // empty.
                    if (icon instanceof BitmapDrawable) {
                        bitmap = ((BitmapDrawable) icon).getBitmap();
                    }
                }
                setIconBitmap(views, iconId, bitmap);
                // Only packages that received a slot, at most three, are added to the stored
                // names.
                pkgNames.add(app.packageName);
                ++count;
                if (count > 2) {
                    break;
                }
            }
            NotificationUtils.showMediaNotification(context, content, views, 14, task.dismiss);
            SelectionState.stringIds = pkgNames;
            notified = true;
        }
        return notified;
    }

    /**
     * Reports the shown notification to the wrapped task when one is present.
     */
    private void notifyCallback() {
        if (task != null) {
            task.recordShown();
        }
    }

    @Override
    public void run() {
        // Each stage's query runs only if the stages before it showed nothing, so a single run
        // posts at most one notification.
        boolean notified = false;
        // In recent mode this returns at most three videos added within the last hour and outside
        // the app directory.
        ArrayList<Video> items = MediaScanner.queryVideoItems(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true);
        int size = items.size();
        if (size != 0) {
            String content = MessageFormat.format(context.getString(R.string.notification_videos_added_content), size);
            RemoteViews views = buildNotificationViews(content);
            // coverPath is the cache key from CacheKeys, used here as a file path.
            boolean iconFlag = setIconUri(views, R.id.ivItemIcon1, items.get(0).coverPath);
            if (size > 1) {
                iconFlag = setIconUri(views, R.id.ivItemIcon2, items.get(1).coverPath) || iconFlag;
                if (size > 2) {
                    iconFlag = setIconUri(views, R.id.ivItemIcon3, items.get(2).coverPath) || iconFlag;
                }
            }
            if (iconFlag) {
                NotificationUtils.showMediaNotification(context, content, views, 11, task.dismiss);
                HashSet<Long> videoIds = new HashSet<>();
                for (Video item : items) {
                    videoIds.add(item.recordId);
                }
                SelectionState.longIds = videoIds;
                notified = true;
            }
        }
        if (notified) {
            notifyCallback();
            return;
        }
        notified = notifySongs(MediaScanner.queryAudioTracks(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true));
        if (notified) {
            notifyCallback();
            return;
        }
        notified = notifyPictures(MediaScanner.queryImageItems(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true));
        if (notified) {
            notifyCallback();
            return;
        }
        try {
            List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
            long now = System.currentTimeMillis();
            // Orders packages by lastUpdateTime, ascending. Two packages with equal lastUpdateTime
            // compare as equal, so the TreeSet keeps only the first one added.
            Set<PackageInfo> sets = new TreeSet<>(new Comparator<PackageInfo>() {
                @Override
                public int compare(PackageInfo pi1, PackageInfo pi2) {
                    long val1 = pi1.lastUpdateTime;
                    long val2 = pi2.lastUpdateTime;
                    return val1 < val2 ? -1 : (val1 == val2 ? 0 : 1);
                }
            });
            // Non-system apps other than this one, installed within the last hour
            for (PackageInfo pkgInfo : packages) {
                // firstInstallTime is in milliseconds, so the window is 3,600,000 ms. A package
                // installed 30 minutes ago (1,800,000 ms) passes the test.
                if (!TextUtils.equals("com.belvoto", pkgInfo.packageName) && now - pkgInfo.firstInstallTime <= 60 * 60 * 1000L) {
                    ApplicationInfo applicationInfo = pkgInfo.applicationInfo;
                    // Packages with FLAG_SYSTEM set are left out, as is any package without
                    // applicationInfo.
                    if (applicationInfo != null && (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM) {
                        sets.add(pkgInfo);
                    }
                }
            }
            // The set iterates from the oldest update time, so the three earliest entries fill the
            // icon slots.
            if (notifyApps(sets)) {
                notifyCallback();
            }
        } catch (Exception ignored) {
        }
    }
}
