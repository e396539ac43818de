package com.belvoto.imageloader.core;

import android.text.TextUtils;

/**
 * The customized cache keys
 *
 */
@SuppressWarnings("WeakerAccess")
public final class CacheKeys {

    public static final String VIDEO_THUMB_PREFIX = "VideoThumb:";

    public static final String APK_FILE_PREFIX = "ApkFile:";

    public static final String PACKAGE_PREFIX = "Package:";

    public static final String PACKAGE_NAME_PREFIX = "PackageName:";

    /**
     * True when prefix occurs anywhere in cache, not only at its start, and cache is longer than
     * prefix. For example, "Package:" alone gives false.
     */
    public static boolean hasPrefix(String cache, String prefix) {
        boolean has = false;
        if (!TextUtils.isEmpty(cache)) {
            int pos = cache.indexOf(prefix);
            int length = cache.length();
            if (pos != -1 && length > prefix.length()) {
                has = true;
            }
        }
        return has;
    }

    /**
     * Build key for video thumb cache with specified video id and path
     *
     * @param videoId video id
     * @param path    video path
     * @return video thumbnail key
     */
    public static String buildVideoThumbKey(long videoId, String path) {
        // Example: id 42 and path /sdcard/a.mp4 give VideoThumb:42:/sdcard/a.mp4.
        return VIDEO_THUMB_PREFIX + videoId + ":" + path;
    }

    /**
     * Build key for package application icon cache with specified package name
     *
     * @param key package name
     * @return package cache key
     */
    public static String buildPackageKey(String key) {
        return PACKAGE_PREFIX + key;
    }

    public static String buildPackageNameKey(String key) {
        return PACKAGE_NAME_PREFIX + key;
    }

    /**
     * Drops prefix.length() leading characters whether or not the prefix is there. Returns null
     * for null or shorter input.
     */
    public static String stripPrefix(String cache, String prefix) {
        String key = null;
        try {
            key = cache.substring(prefix.length());
        } catch (Exception ignored) {
        }
        return key;
    }

    public static long parseVideoThumbId(String cache) {
        if (hasPrefix(cache, VIDEO_THUMB_PREFIX)) {
            try {
                // The id lies between the prefix and the second colon
                int endPos = cache.indexOf(":", cache.indexOf(":") + 1);
                int startPost = VIDEO_THUMB_PREFIX.length();
                String videoId = cache.substring(startPost, endPos);
                return Long.parseLong(videoId);
            } catch (Exception ignored) {
            }
        }
        // -1 for no prefix, no second colon, or a non-numeric id.
        return -1;
    }

    public static String parseVideoThumbPath(String cache) {
        if (hasPrefix(cache, VIDEO_THUMB_PREFIX)) {
            try {
                // The path follows the second colon
                int pos = cache.indexOf(":", cache.indexOf(":") + 1);
                // Colons inside the path survive, since only the first two are consumed.
                return cache.substring(pos + 1);
            } catch (Exception ignored) {
            }
        }
        return null;
    }
}
