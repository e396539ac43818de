/*
 * Turns a string key into a bitmap. Video-thumbnail keys use the media store's thumbnail file or
 * build one from the video. Package and apk-file keys return an app or archive icon, and
 * package-name keys go to the image cache. Absolute paths are decoded directly, and any other
 * string is downloaded as a URL into a disk cache and decoded from its file descriptor. The lock
 * and the initializing flag make URL loads wait until openDiskCache has run; clearCache, flush and
 * closeCache work on diskCache under the same lock.
 */
package com.belvoto.imageloader.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A network imageloader to image loader for caching images, apk applications icon, video thumbnails.
 */
@SuppressWarnings("FieldCanBeLocal")
public final class ImageFetcher extends ImageResizer {

    private static final String TAG = "ImageFetcher";

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes. This is the size bound given to DiskCache.open, and it
     * is also compared with the free space of the volume before opening.
     */
    private static final int DEFAULT_HTTP_CACHE_SIZE = 10 * 1024 * 1024; // 10MB

    /**
     * Buffer size in bytes for both buffered streams in downloadBitmap.
     */
    private static final int IO_BUFFER_SIZE = 8 * 1024;

    /**
     * The "http" subdirectory from ImageCache.getDiskCacheDir, set by both constructors before any
     * cache is opened.
     */
    private File cacheDir;

    /**
     * Guards diskCache and initializing; loadBitmap waits on it and openDiskCache wakes it with
     * notifyAll.
     */
    private final Object lock = new Object();
    private PackageManager packageManager;
    /**
     * Starts true and is cleared only by openDiskCache, even when opening fails; clearCache sets
     * it again while reopening.
     */
    private boolean initializing = true;
    /**
     * Stays null when free space is not above 10 MB or opening throws; URL keys then produce no
     * bitmap.
     */
    private DiskCache diskCache;

    /**
     * Creating new image fetcher to load image async
     *
     * @param context the host activity
     */
    private ImageFetcher(Context context) {
        super(context);
        initCacheDir(context);
        initialize();
    }

    /**
     * Creating new image fetcher to load image async
     *
     * @param context    the host activity
     * @param imageCache a specified image cache object.
     */
    private ImageFetcher(Context context, ImageCache imageCache) {
        // Unlike the one-argument constructor, this one does not call initialize and uses the
        // given cache.
        super(context);
        initCacheDir(context);
        setImageCache(imageCache);
    }

    public static ImageFetcher createFetcher(Context context) {
        return new ImageFetcher(context);
    }

    public static ImageFetcher createFetcher(Context context, ImageCache imageCache) {
        return new ImageFetcher(context, imageCache);
    }

    /**
     * Reads the DATA column of the first external video-thumbnail row whose VIDEO_ID matches; no
     * row or any exception gives null, and the cursor is closed either way.
     */
    private static String getVideoThumbPath(Context cxt, long videoId) {
        Cursor cs = null;
        String thumb = null;
        try {
            cs = cxt.getContentResolver().query(
                    MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Video.Thumbnails.DATA},
                    MediaStore.Video.Thumbnails.VIDEO_ID + "=?",
                    new String[]{String.valueOf(videoId)},
                    null);
            if (cs != null && cs.moveToFirst()) {
                thumb = cs.getString(0);
            }
        } catch (Exception ignored) {
            thumb = null;
        }
        if (cs != null) {
            cs.close();
        }
        return thumb;
    }

    /**
     * Any Throwable, including an unknown package name, yields null.
     */
    public static Drawable getAppIcon(PackageManager pckMgr, String pckName) {
        Drawable iconDrawable = null;
        try {
            ApplicationInfo info = pckMgr.getApplicationInfo(pckName, 0);
            iconDrawable = info.loadIcon(pckMgr);
        } catch (Throwable ignored) {
        }
        return iconDrawable;
    }

    public static Drawable getApkIcon(PackageManager pckMgr, String apkPath) {
        Drawable iconDrawable = null;
        PackageInfo info = pckMgr.getPackageArchiveInfo(apkPath, 0);
        if (info != null) {
            ApplicationInfo appInfo = info.applicationInfo;
            if (appInfo != null) {
                // Pointing both source dirs at the archive lets loadIcon read the icon from that
                // file rather than from an installed package.
                appInfo.sourceDir = apkPath;
                appInfo.publicSourceDir = apkPath;
                iconDrawable = info.applicationInfo.loadIcon(pckMgr);
            }
        }
        return iconDrawable;
    }

    private void initCacheDir(Context context) {
        cacheDir = ImageCache.getDiskCacheDir(context, "http");
    }

    /**
     * Initializes the disk cache.  Note that this includes disk access so this should not be
     * executed on the main/UI thread.
     */
    @Override
    protected final void initCache() {
        super.initCache();
        openDiskCache();
    }

    /**
     * The mkdirs result is ignored, so a directory that can't be created shows up as too little
     * usable space or as an IOException from open.
     */
    private void openDiskCache() {
        // Set up disk cache
        if (!cacheDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            cacheDir.mkdirs();
        }
        synchronized (lock) {
            if (ImageCache.getUsableSpace(cacheDir) > DEFAULT_HTTP_CACHE_SIZE) {
                try {
                    diskCache = DiskCache.open(cacheDir, DEFAULT_HTTP_CACHE_SIZE);
                } catch (IOException e) {
                    diskCache = null;
                }
            }
            // Runs whether or not the cache opened, so loads blocked in loadBitmap always resume
            // once this method has run.
            initializing = false;
            lock.notifyAll();
        }
    }

    /**
     * Deletes all disk cache entries and opens the disk cache again.
     */
    @Override
    protected final void clearCache() {
        super.clearCache();
        // Java monitors are reentrant, so openDiskCache taking this lock again does not deadlock,
        // and no loader can see initializing as true in between.
        synchronized (lock) {
            if (diskCache != null && !diskCache.isClosed()) {
                try {
                    diskCache.delete();
                } catch (IOException e) {
                    Log.e(TAG, "clearCacheInternal - " + e);
                }
                diskCache = null;
                initializing = true;
                openDiskCache();
            }
        }
    }

    /**
     * Flushes the disk cache. Note that this includes
     * disk access so this should not be executed on the main/UI thread.
     */
    @Override
    protected final void flush() {
        super.flush();
        synchronized (lock) {
            if (diskCache != null) {
                try {
                    diskCache.flush();
                } catch (IOException e) {
                    Log.e(TAG, "flush - " + e);
                }
            }
        }
    }

    /**
     * Closes the disk cache. Note that this includes
     * disk access so this should not be executed on the main/UI thread.
     */
    @Override
    protected final void closeCache() {
        super.closeCache();
        synchronized (lock) {
            if (diskCache != null) {
                try {
                    // An already closed cache is left referenced rather than nulled.
                    if (!diskCache.isClosed()) {
                        diskCache.close();
                        diskCache = null;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "closeCacheInternal - " + e);
                }
            }
        }
    }

    /**
     * Sizing comes first: when both request dimensions are positive they become the image size;
     * otherwise a non-positive imageWidth falls back to the defaults. For example, requestWidth
     * 200 and requestHeight 0 skip setImageSize.
     */
    private Bitmap loadBitmap(String data, ImageLoadOption option) {
        if (requestWidth > 0 && requestHeight > 0) {
            setImageSize(requestWidth, requestHeight);
        }
        if (imageWidth <= 0) {
            imageWidth = defaultWidth;
            imageHeight = defaultHeight;
        }
        Bitmap bitmap = null;
        // For "VideoThumb:42:/sdcard/a.mp4" the colons are at 10 and 13, so the id is "42" and the
        // path is "/sdcard/a.mp4"; a non-video key gives -1.
        long videoId = CacheKeys.parseVideoThumbId(data);
        if (videoId != -1) {
            String thumbPath = getVideoThumbPath(context, videoId);
            if (TextUtils.isEmpty(thumbPath) || !new File(thumbPath).exists()) {
                String videoPath = CacheKeys.parseVideoThumbPath(data);
                if (videoPath == null)
                    return null;
                // A generated MINI_KIND thumbnail is returned as is, without the sampled resize.
                return ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
            }
            // A stored thumbnail file continues as an ordinary absolute path below.
            data = thumbPath;
        } else if (CacheKeys.hasPrefix(data, CacheKeys.PACKAGE_PREFIX)) { //Apk application
            String packageName = CacheKeys.stripPrefix(data, CacheKeys.PACKAGE_PREFIX);
            if (!TextUtils.isEmpty(packageName)) {
                if (packageManager == null) {
                    packageManager = context.getPackageManager();
                }
                Drawable drawable = getAppIcon(packageManager, packageName);
                // Only a BitmapDrawable yields a bitmap; any other Drawable type gives null.
                return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
            }
        } else if (CacheKeys.hasPrefix(data, CacheKeys.APK_FILE_PREFIX)) { //Apk file, .apk
            data = CacheKeys.stripPrefix(data, CacheKeys.APK_FILE_PREFIX);
            if (TextUtils.isEmpty(data)) return null;
            if (packageManager == null) {
                packageManager = context.getPackageManager();
            }
            Drawable drawable = getApkIcon(packageManager, data);
            return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        } else if (CacheKeys.hasPrefix(data, CacheKeys.PACKAGE_NAME_PREFIX)) {
            // The whole key, prefix included, is passed to the image cache at the current size.
            return imageCache.load(data, imageWidth, imageHeight, option);
        }
        // Absolute paths bypass the disk cache; a missing file gives null.
        if (data.startsWith("/")) {
            File f = new File(data);
            if (f.exists()) {
                bitmap = decodeSampledBitmapFromFile(data, imageWidth, imageHeight, option);
            }
        } else {
            FileDescriptor fileDescriptor = null;
            FileInputStream fin = null;
            DiskCache.DiskSnapshot snapshot = null;
            final String key = ImageCache.toDiskKey(data);
            synchronized (lock) {
                // Blocks until openDiskCache has run; an interrupt is swallowed and the wait
                // resumes.
                while (initializing) {
                    try {
                        lock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }

                if (diskCache != null) {
                    try {
                        // On a miss the download runs while this lock is held, so URL loads and
                        // the cache operations run one at a time. A failed download aborts the
                        // edit, and the second get then finds no entry.
                        snapshot = diskCache.get(key);
                        if (snapshot == null) {
                            DiskCache.DiskEditor editor = diskCache.edit(key);
                            if (editor != null) {
                                if (downloadBitmap(data, editor.newOutputStream())) {
                                    editor.commit();
                                } else {
                                    editor.abort();
                                }
                            }
                            snapshot = diskCache.get(key);
                        }
                        if (snapshot != null) {
                            // The first stream is cast to FileInputStream so its descriptor can be
                            // decoded.
                            fin = (FileInputStream) snapshot.streams[0];
                            fileDescriptor = fin.getFD();
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "processBitmap - " + e);
                    } catch (IllegalStateException e) {
                        Log.e(TAG, "processBitmap - " + e);
                    } finally {
                        // The stream is closed here only when no descriptor was obtained;
                        // otherwise it stays open for the decode below.
                        if (fileDescriptor == null && fin != null) {
                            try {
                                fin.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                }
            }
            // Decoding happens outside the lock, so the stream must remain open until after it.
            if (fileDescriptor != null) {
                bitmap = decodeSampledBitmapFromDescriptor(fileDescriptor, imageWidth, imageHeight, option);
            }
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException ignored) {
                }
            }
        }

        return bitmap;
    }

    /**
     * Loads the bitmap for the given data.
     *
     * @param data The data to load the bitmap: a cache key, a file path or a regular http URL
     * @return The loaded and resized bitmap
     */
    @Override
    protected final Bitmap processBitmap(Object data, ImageLoadOption option) {
        // String.valueOf turns a null argument into "null", which then takes the URL path.
        return loadBitmap(String.valueOf(data), option);
    }

    /**
     * Download a bitmap from a URL and write the content to an output stream.
     *
     * @param urlString The URL to fetch
     * @return true if successful, false otherwise
     */
    private static boolean downloadBitmap(String urlString, OutputStream os) {

        final boolean froyoOrAbove = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;

        // Before Froyo, HTTP keep-alive is turned off for the whole process.
        if (!froyoOrAbove) {
            System.setProperty("http.keepAlive", "false");
        }
        HttpURLConnection urlConnection1 = null;

        BufferedOutputStream out1 = null;
        BufferedInputStream in1 = null;
        try {
            urlConnection1 = (HttpURLConnection) new URL(urlString).openConnection();
            in1 = new BufferedInputStream(urlConnection1.getInputStream(), IO_BUFFER_SIZE);
            out1 = new BufferedOutputStream(os, IO_BUFFER_SIZE);

            int b;
            // Copies byte by byte through the buffered streams until end of stream.
            while ((b = in1.read()) != -1) {
                out1.write(b);
            }

            return true;
        } catch (final IOException e) {
            Log.e(TAG, "Error in downloadBitmap - " + e);
        } finally {
            if (urlConnection1 != null) {
                urlConnection1.disconnect();
            }
            try {
                if (out1 != null) {
                    // Closing the wrapper also closes the editor's output stream and flushes the
                    // last buffered bytes, even after true was returned.
                    out1.close();
                }
                if (in1 != null) {
                    in1.close();
                }
            } catch (final IOException ignored) {
            }
        }
        return false;
    }
}
