/*
 * Reads contacts and the external audio, image and video collections through the ContentResolver,
 * and turns the rows into Contact, Song, Picture and Video models or into count-and-size totals in
 * MediaStats. Each query method opens a cursor, walks it from moveToFirst, skips media rows whose
 * file no longer exists on disk, and closes the cursor. Most methods swallow exceptions and return
 * an empty, partial or null result. With onlyRecent set, the item queries keep at most three items
 * that were added within the last hour and lie outside the app's own directory; the notification
 * task consumes these results. The contact methods also stamp the last-read-contacts time in
 * preferences after reading.
 */
package com.belvoto.transfer.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.belvoto.imageloader.core.CacheKeys;
import com.belvoto.transfer.model.Contact;
import com.belvoto.transfer.model.Picture;
import com.belvoto.transfer.model.Song;
import com.belvoto.transfer.model.Video;

import java.util.ArrayList;
import java.util.Date;

/**
 * Holds only static methods; each call issues its own queries and keeps no state between calls.
 */
public final class MediaScanner {

    /**
     * Counts contacts by querying only the _ID column and reading the cursor's row count.
     * moveToFirst fails on an empty result, so zero rows and a failed query both return 0.
     */
    public static int countContacts(Context context) {
        int count = 0;
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getCount();
            }
        } catch (Exception ignored) {
        }
        // The close sits outside the try, so a cursor opened before an exception is still
        // released.
        if (cursor != null) {
            cursor.close();
        }
        // The last-read timestamp is written whether or not the query succeeded.
        PreferenceHelper.putLong2(context, PreferenceHelper.LAST_READ_CONTACTS, System.currentTimeMillis());
        return count;
    }

    /**
     * Builds one Contact per named row of uri, sorted by the primary sort key. It then runs one
     * phone query per contact and, unless ignoreEmail is set, one email query per contact, so N
     * contacts cost up to 2N+1 queries.
     */
    public static ArrayList<Contact> queryContacts(Context context, Uri uri, boolean ignoreEmail) {
        ArrayList<Contact> results = new ArrayList<Contact>();
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor;
        try {
            cursor = contentResolver.query(uri, new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_URI,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER}, null, null, ContactsContract.Data.SORT_KEY_PRIMARY);
        } catch (Exception ignored) {
            // Only the top-level query is guarded. A failure here returns an empty list and skips
            // the timestamp update at the end of the method.
            return results;
        }
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Contact contact = new Contact();
                // Column indexes follow the projection: 0 is the id, 1 the display name, 2 the
                // photo URI and 3 the has-phone flag.
                int contactId = cursor.getInt(0);
                contact.contactId = contactId;
                contact.name = cursor.getString(1);
                contact.photo = cursor.getString(2);
                // Contacts with an empty or null display name are dropped entirely, along with
                // their phones and emails.
                if (!TextUtils.isEmpty(contact.name)) {
                    int hasPhoneNumber = cursor.getInt(3);
                    if (hasPhoneNumber > 0) {
                        ArrayList<Contact.PhoneInfo> list = new ArrayList<Contact.PhoneInfo>();
                        // The contact id is concatenated into the selection; this query runs once
                        // for each contact whose has-phone flag is positive.
                        Cursor temp = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE,
                                        ContactsContract.CommonDataKinds.Phone.LABEL, ContactsContract.CommonDataKinds.Phone.IS_PRIMARY},
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId, null, null);
                        if (temp != null && temp.moveToFirst()) {
                            do {
                                // Phone columns are number, type, label and is-primary; any
                                // nonzero is-primary value counts as primary.
                                Contact.PhoneInfo pi = new Contact.PhoneInfo(temp.getString(0), temp.getInt(1),
                                        temp.getString(2), temp.getInt(3) != 0);
                                list.add(pi);
                            } while (temp.moveToNext());
                        }
                        if (temp != null) {
                            temp.close();
                        }
                        // Assigned even when no phone rows came back, so a contact flagged as
                        // having a number gets an empty list.
                        contact.phoneInfos = list;
                    }
                    if (!ignoreEmail) {
                        Cursor curEmail = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS, ContactsContract.CommonDataKinds.Email.IS_PRIMARY,
                                        ContactsContract.CommonDataKinds.Email.LABEL, ContactsContract.CommonDataKinds.Email.TYPE},
                                ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=" + contactId, null, null);
                        // Unlike phoneInfos, emailInfos is set only when at least one email row
                        // exists.
                        if (curEmail != null && curEmail.moveToFirst()) {
                            ArrayList<Contact.EmailInfo> list = new ArrayList<>();
                            do {
                                // The email projection order differs from the phone one: address,
                                // is-primary, label, type. The constructor takes its arguments in
                                // that order.
                                Contact.EmailInfo ei = new Contact.EmailInfo(curEmail.getString(0), curEmail.getInt(1) != 0,
                                        curEmail.getString(2), curEmail.getInt(3));
                                list.add(ei);
                            } while (curEmail.moveToNext());
                            contact.emailInfos = list;
                        }
                        if (curEmail != null) {
                            curEmail.close();
                        }
                    }
                    results.add(contact);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        // Reached only when the top-level query did not throw.
        PreferenceHelper.putLong2(context, PreferenceHelper.LAST_READ_CONTACTS, System.currentTimeMillis());
        return results;
    }

    /**
     * Totals for one media collection: the number of rows whose file exists and the sum of their
     * SIZE values in bytes.
     */
    public static final class MediaStats {
        public int count;
        public long totalSize;

        public MediaStats() {
        }

        public MediaStats(int count, long totalSize) {
            this.count = count;
            this.totalSize = totalSize;
        }
    }

    /**
     * Walks every external audio row, counting only rows whose DATA path still exists and adding
     * their SIZE. For example, rows of 3 MB, 2 MB and a deleted file yield count 2 and totalSize 5
     * MB.
     */
    public static MediaStats getAudioStats(Context context) {
        Cursor cursor = null;
        MediaStats mediaStats = new MediaStats();
        try {
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int count = 0;
                long size = 0;
                do {
                    String path = cursor.getString(2);
                    if (FileUtils.fileExists(path)) {
                        count += 1;
                        size += cursor.getLong(1);
                    }
                } while (cursor.moveToNext());
                // The fields are set only after the whole cursor has been read, so an exception
                // partway through leaves both at zero.
                mediaStats.count = count;
                mediaStats.totalSize = size;
            }
        } catch (Exception e) {
        }
        if (cursor != null) {
            cursor.close();
        }
        return mediaStats;
    }

    /**
     * Returns all external audio tracks ordered by title key, with no recency filter and no limit.
     */
    public static ArrayList<Song> queryAudio(Context context) {
        return queryAudioTracks(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, false);
    }

    /**
     * Reads tracks from baseUri. With onlyRecent, rows come newest first, files inside the app
     * directory are skipped, only tracks added in the last hour are kept, and the loop stops after
     * three.
     */
    public static ArrayList<Song> queryAudioTracks(Context context, Uri baseUri, boolean onlyRecent) {
        Cursor cursor = null;
        ArrayList<Song> items = new ArrayList<Song>();
        try {
            ContentResolver resolver = context.getContentResolver();
            String[] projection = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.ALBUM_KEY, MediaStore.Audio.Media.DATE_ADDED,
                    MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION};
            // Recent mode sorts by date added, descending, so the first matches are the newest;
            // otherwise the title key gives title order.
            String order = onlyRecent ? (MediaStore.Audio.Media.DATE_ADDED + " DESC") : MediaStore.Audio.Media.TITLE_KEY;
            long dateTaken;
            cursor = resolver.query(baseUri, projection, null, null, order);
            if (cursor != null && cursor.moveToFirst()) {
                // The current time in seconds, matching the seconds-based DATE_ADDED values that
                // isRecent compares against.
                long createTime = System.currentTimeMillis() / 1000;
                String appDir = FileUtils.getAppDirectory(context).getAbsolutePath();
                do {
                    String path = cursor.getString(2);
                    // The app-directory test applies only in recent mode, keeping files under the
                    // app's own directory out of the recent results.
                    if (FileUtils.fileExists(path) && (!onlyRecent || !path.contains(appDir))) {
                        dateTaken = cursor.getLong(5);
                        if (!onlyRecent || isRecent(createTime, dateTaken)) {
                            Song song = new Song();
                            song.songId = cursor.getLong(0);
                            song.title = cursor.getString(1);
                            song.path = path;
                            song.size = cursor.getLong(3);
                            song.sizeStr = CommonUtils.formatFileSize(song.size);
                            // Column 4 is ALBUM_KEY, so albumName holds the key that findAlbumArt
                            // later matches against the albums table.
                            song.albumName = cursor.getString(4);
                            String[] arrs = song.path.split("/");
                            // Takes the parent folder name from the path. For /storage/music/a.mp3
                            // the split gives "", storage, music, a.mp3, so bucketName is music; a
                            // path with fewer than three pieces gives null.
                            song.bucketName = arrs.length > 2 ? arrs[arrs.length - 2] : null;
                            // Column 6 is ARTIST in the projection.
                            song.mimeType = cursor.getString(6);
                            // Column 7 is DURATION, formatted by formatDuration.
                            song.dateAdded = CommonUtils.formatDuration(cursor.getLong(7));
                            items.add(song);
                            // Caps recent results at three; without onlyRecent the loop reads the
                            // whole cursor.
                            if (onlyRecent && items.size() >= 3) {
                                break;
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception ignored) {
        }
        if (cursor != null) {
            cursor.close();
        }
        return items;
    }

    /**
     * Looks up the album art path for one ALBUM_KEY through a bound parameter. An empty or null
     * key skips the query and returns null, as does a missing row or an error.
     */
    public static String findAlbumArt(Context context, String albumKey) {
        String result = null;
        Cursor cursor = null;
        if (!TextUtils.isEmpty(albumKey)) {
            try {
                ContentResolver resolver = context.getContentResolver();
                cursor = resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Albums.ALBUM_ART},
                        MediaStore.Audio.Albums.ALBUM_KEY + "=?", new String[]{albumKey}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(0);
                }
            } catch (Exception ignored) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Runs findAlbumArt on a new thread and posts the result, possibly null, to the handler. The
     * callback therefore runs on the handler's thread, and a null callback simply drops the
     * result.
     */
    public static void loadAlbumArtAsync(final Context context, final Handler handler, final String albumKey, final MessageCallback callback) {
        new Thread() {
            @Override
            public void run() {
                final String result = findAlbumArt(context, albumKey);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onMessage(result);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Uses the same counting as getAudioStats, over the external images collection.
     */
    public static MediaStats getImageStats(Context context) {
        Cursor cursor = null;
        MediaStats mediaStats = new MediaStats();
        try {
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int count = 0;
                long size = 0;
                do {
                    String path = cursor.getString(2);
                    if (FileUtils.fileExists(path)) {
                        count += 1;
                        size += cursor.getLong(1);
                    }
                } while (cursor.moveToNext());
                mediaStats.count = count;
                mediaStats.totalSize = size;
            }
        } catch (Exception e) {
        }
        if (cursor != null) {
            cursor.close();
        }
        return mediaStats;
    }

    /**
     * Returns all external images grouped by folder name and newest first within each folder, with
     * no recency filter.
     */
    public static ArrayList<Picture> queryImages(Context context) {
        return queryImageItems(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false);
    }

    /**
     * Follows the same flow as queryAudioTracks: an existence check, the app-directory and
     * one-hour filters in recent mode, and a cap of three.
     */
    public static ArrayList<Picture> queryImageItems(Context context, Uri baseUri, boolean onlyRecent) {
        Cursor cursor = null;
        ArrayList<Picture> items = new ArrayList<Picture>();
        try {
            ContentResolver resolver = context.getContentResolver();
            String[] projection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.SIZE};
            // DESC binds only to the last sort term. Recent mode yields date_added DESC; otherwise
            // the order is bucket_display_name, date_added DESC, so folders come in ascending name
            // order with the newest images first in each.
            String order = (onlyRecent ? MediaStore.Images.Media.DATE_ADDED : (MediaStore.Images.Media.BUCKET_DISPLAY_NAME + ", " + MediaStore.Images.Media.DATE_ADDED)) + " DESC";
            cursor = resolver.query(baseUri, projection, null, null, order);
            if (cursor != null && cursor.moveToFirst()) {
                long createTime = System.currentTimeMillis() / 1000;
                String appDir = FileUtils.getAppDirectory(context).getAbsolutePath();
                do {
                    String path = cursor.getString(2);
                    if (FileUtils.fileExists(path) && (!onlyRecent || !path.contains(appDir))) {
                        long dateTaken = cursor.getLong(4);
                        if (!onlyRecent || isRecent(createTime, dateTaken)) {
                            Picture picture = new Picture();
                            picture.id = cursor.getLong(0);
                            picture.title = cursor.getString(1);
                            picture.path = path;
                            picture.bucketName = cursor.getString(3);
                            // DATE_ADDED is in seconds; multiplying by 1000 gives the milliseconds
                            // that Date expects.
                            picture.date = new Date(dateTaken * 1000);
                            picture.dateStr = android.text.format.DateFormat.format("yyyy/MM/dd", picture.date).toString();
                            picture.size = cursor.getLong(5);
                            picture.sizeStr = CommonUtils.formatFileSize(picture.size);
                            items.add(picture);
                            if (onlyRecent && items.size() >= 3) {
                                break;
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception ignored) {
        }
        if (cursor != null) {
            cursor.close();
        }
        return items;
    }

    /**
     * Counts existing video files like the other stats methods, but accumulates the count directly
     * on the result object.
     */
    public static MediaStats getVideoStats(Context context) {
        MediaStats items = new MediaStats();
        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                items.count = 0;
                long size = 0;
                do {
                    String path = cursor.getString(2);
                    if (FileUtils.fileExists(path)) {
                        items.count += 1;
                        size += cursor.getLong(1);
                    }
                } while (cursor.moveToNext());
                items.totalSize = size;
            }
        } catch (Exception e) {
        }
        if (cursor != null) {
            cursor.close();
        }
        return items;
    }

    /**
     * Returns all external videos, newest first.
     */
    public static ArrayList<Video> queryVideos(Context context) {
        return queryVideoItems(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false);
    }

    /**
     * Follows the same flow as the other item queries, but always sorts newest first. The
     * projection puts TITLE at 0, DATA at 1 and _ID at 6, so the column indexes differ from the
     * image query.
     */
    public static ArrayList<Video> queryVideoItems(Context context, Uri baseUri, boolean onlyRecent) {
        Cursor cursor = null;
        ArrayList<Video> videoItems = new ArrayList<Video>();
        try {
            ContentResolver resolver = context.getContentResolver();
            String[] projection = new String[]{MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DATA, MediaStore.Video.Media.SIZE,
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.DURATION, MediaStore.Video.Media._ID};
            String order = MediaStore.Video.Media.DATE_ADDED + " DESC";
            cursor = resolver.query(baseUri, projection, null, null, order);
            if (cursor != null && cursor.moveToFirst()) {
                long createTime = System.currentTimeMillis() / 1000;
                String appDir = FileUtils.getAppDirectory(context).getAbsolutePath();
                do {
                    String path = cursor.getString(1);
                    if (FileUtils.fileExists(path) && (!onlyRecent || !path.contains(appDir))) {
                        long dateTaken = cursor.getLong(4);
                        if (!onlyRecent || isRecent(createTime, dateTaken)) {
                            Video video = new Video();
                            video.name = cursor.getString(0);
                            video.path = path;
                            video.size = cursor.getLong(2);
                            video.sizeStr = CommonUtils.formatFileSize(video.size);
                            video.bucketName = cursor.getString(3);
                            video.date = dateTaken;
                            // A video added in the current year shows month and day only; one from
                            // an earlier year shows the full year-month-day.
                            if (DateUtil.isSameYear(dateTaken * 1000, System.currentTimeMillis())) {
                                video.dateStr = android.text.format.DateFormat.format("MM-dd", dateTaken * 1000).toString();
                            } else {
                                video.dateStr = android.text.format.DateFormat.format("yyyy-MM-dd", dateTaken * 1000).toString();
                            }
                            video.duration = CommonUtils.formatDuration(cursor.getLong(5));
                            video.recordId = cursor.getLong(6);
                            // coverPath holds the key built by CacheKeys from the record id and
                            // path, and NotificationTask passes it to setIconUri as a file path.
                            video.coverPath = CacheKeys.buildVideoThumbKey(video.recordId, path);
                            videoItems.add(video);
                            if (onlyRecent && videoItems.size() >= 3) {
                                break;
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception ignored) {
        }
        if (cursor != null) {
            cursor.close();
        }
        return videoItems;
    }

    /**
     * Returns the DATA path of the first thumbnail row stored for the video id, or null when no
     * row exists or the query fails.
     */
    public static String findVideoThumbnail(Context context, long recordId) {
        Cursor cursor = null;
        String result = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Thumbnails.DATA},
                    MediaStore.Video.Thumbnails.VIDEO_ID + "=?", new String[]{String.valueOf(recordId)}, null);
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(0);
            }
        } catch (Exception ignored) {
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    // True when the timestamp (seconds) lies within the hour before createTime
    private static boolean isRecent(long createTime, long dateTaken) {
        // With createTime 10000 and dateTaken 7000, the gap of 3000 is under 3600, so the item
        // counts as recent. A dateTaken later than createTime fails the first test.
        return createTime >= dateTaken && createTime - dateTaken < 60 * 60L;
    }
}
