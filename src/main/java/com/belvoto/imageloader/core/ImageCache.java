package com.belvoto.imageloader.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Memory cache of loaded bitmaps plus a disk cache of image files (app icons received as
 * "PackageName:" entries). One cache per name; the application's global one is set by init.
 */
public final class ImageCache {

    private static final String TAG = "ImageCache";

    /** Size bound of the disk cache: 10 MB. */
    private static final long DISK_CACHE_SIZE = 10 * 1024 * 1024;

    private static final HashMap<String, ImageCache> CACHES = new HashMap<String, ImageCache>();
    private static volatile ImageCache instance;

    /** Guards diskCache; AppListMessage holds it while writing icons. */
    public final Object lock = new Object();
    /** Null until initDiskCache opens it, or when it cannot be opened. */
    public DiskCache diskCache;

    private final File diskCacheDir;
    private final LruCache<String, BitmapDrawable> memoryCache;
    private final Set<SoftReference<Bitmap>> reusableBitmaps =
            Collections.synchronizedSet(new HashSet<SoftReference<Bitmap>>());

    /**
     * Settings of a cache: its name (also the disk folder name) and the share of the heap its
     * memory cache may take.
     */
    public static final class ImageCacheConfigBuilder {
        final Context context;
        final String name;
        final float memFraction;

        public ImageCacheConfigBuilder(Context context, String name) {
            this(context, name, 0.1f);
        }

        public ImageCacheConfigBuilder(Context context, String name, float memFraction) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            this.name = name;
            this.memFraction = memFraction;
        }
    }

    private ImageCache(ImageCacheConfigBuilder builder) {
        diskCacheDir = getDiskCacheDir(builder.context, builder.name);
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 * builder.memFraction);
        memoryCache = new LruCache<String, BitmapDrawable>(Math.max(maxKb, 1)) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                Bitmap bitmap = value.getBitmap();
                return bitmap == null ? 1 : Math.max(1, bitmap.getByteCount() / 1024);
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue,
                                        BitmapDrawable newValue) {
                Bitmap bitmap = oldValue.getBitmap();
                // An evicted mutable bitmap may be decoded into again (inBitmap); one replaced or
                // put again under its key may still be in use.
                if (evicted && bitmap != null && bitmap.isMutable() && ImageLoaderUtils.canReuseBitmap()) {
                    reusableBitmaps.add(new SoftReference<Bitmap>(bitmap));
                }
            }
        };
    }

    /**
     * Makes a new cache; its disk cache opens when a fetcher starts it.
     */
    public static ImageCache create(ImageCacheConfigBuilder builder) {
        return new ImageCache(builder);
    }

    /**
     * The cache of the builder's name, made on first use and shared afterwards.
     */
    public static ImageCache getInstance(ImageCacheConfigBuilder builder) {
        synchronized (CACHES) {
            ImageCache cache = CACHES.get(builder.name);
            if (cache == null) {
                cache = new ImageCache(builder);
                CACHES.put(builder.name, cache);
            }
            return cache;
        }
    }

    /**
     * The global cache set by init; null before.
     */
    public static ImageCache getInstance() {
        return instance;
    }

    /**
     * Sets the global cache and opens its disk cache. Disk access: not on the main thread.
     */
    public static ImageCache init(ImageCacheConfigBuilder builder) {
        ImageCache cache = getInstance(builder);
        instance = cache;
        cache.initDiskCache();
        return cache;
    }

    /**
     * Opens the disk cache unless it is open. Disk access: not on the main thread.
     */
    public void initDiskCache() {
        synchronized (lock) {
            if (diskCache == null || diskCache.isClosed()) {
                if (!diskCacheDir.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    diskCacheDir.mkdirs();
                }
                if (getUsableSpace(diskCacheDir) > DISK_CACHE_SIZE) {
                    try {
                        diskCache = DiskCache.open(diskCacheDir, DISK_CACHE_SIZE);
                    } catch (IOException e) {
                        diskCache = null;
                        Log.e(TAG, "initDiskCache - " + e);
                    }
                }
            }
        }
    }

    public BitmapDrawable getBitmapFromMemCache(String key) {
        return memoryCache.get(key);
    }

    public void addBitmapToCache(String key, BitmapDrawable value) {
        if (key != null && value != null) {
            memoryCache.put(key, value);
        }
    }

    /**
     * Decodes the disk entry of key (a "PackageName:" key) sampled to the size; null when absent.
     */
    public Bitmap load(String key, int width, int height, ImageLoadOption option) {
        FileInputStream in = null;
        try {
            synchronized (lock) {
                if (diskCache == null) {
                    return null;
                }
                DiskCache.DiskSnapshot snapshot = diskCache.get(toDiskKey(key));
                if (snapshot == null) {
                    return null;
                }
                in = (FileInputStream) snapshot.streams[0];
            }
            FileDescriptor fd = in.getFD();
            return ImageResizer.decodeSampledBitmapFromDescriptor(fd, width, height, option);
        } catch (IOException e) {
            Log.e(TAG, "load - " + e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * The stored bytes of key, for the caller to close; null when absent.
     */
    public InputStream openStream(String key) {
        synchronized (lock) {
            if (diskCache == null) {
                return null;
            }
            try {
                DiskCache.DiskSnapshot snapshot = diskCache.get(toDiskKey(key));
                return snapshot == null ? null : snapshot.streams[0];
            } catch (IOException e) {
                return null;
            }
        }
    }

    /**
     * A mutable evicted bitmap that options (bounds decoded, inSampleSize set) can decode into.
     */
    public Bitmap getReusableBitmap(BitmapFactory.Options options) {
        synchronized (reusableBitmaps) {
            Iterator<SoftReference<Bitmap>> iterator = reusableBitmaps.iterator();
            while (iterator.hasNext()) {
                Bitmap item = iterator.next().get();
                if (item == null || !item.isMutable() || item.isRecycled()) {
                    iterator.remove();
                } else if (canUseForInBitmap(item, options)) {
                    iterator.remove();
                    return item;
                }
            }
        }
        return null;
    }

    private static boolean canUseForInBitmap(Bitmap candidate, BitmapFactory.Options options) {
        int sample = Math.max(1, options.inSampleSize);
        int width = options.outWidth / sample;
        int height = options.outHeight / sample;
        Bitmap.Config config = candidate.getConfig() != null ? candidate.getConfig() : Bitmap.Config.ARGB_8888;
        int bytesPerPixel = config == Bitmap.Config.ARGB_8888 ? 4 : (config == Bitmap.Config.ALPHA_8 ? 1 : 2);
        return width * height * bytesPerPixel <= candidate.getAllocationByteCount();
    }

    /**
     * Empties the memory cache and deletes the disk cache, then opens it again. Disk access.
     */
    public void clearCache() {
        memoryCache.evictAll();
        reusableBitmaps.clear();
        synchronized (lock) {
            if (diskCache != null && !diskCache.isClosed()) {
                try {
                    diskCache.delete();
                } catch (IOException e) {
                    Log.e(TAG, "clearCache - " + e);
                }
                diskCache = null;
                initDiskCache();
            }
        }
    }

    /**
     * Empties the memory cache only, and the reuse pool with it.
     */
    public void clearMemory() {
        memoryCache.evictAll();
        // Bitmaps emptied out here may still be shown; none is decoded into.
        reusableBitmaps.clear();
    }

    public void flush() {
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

    public void close() {
        synchronized (lock) {
            if (diskCache != null) {
                try {
                    if (!diskCache.isClosed()) {
                        diskCache.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "close - " + e);
                }
                diskCache = null;
            }
        }
    }

    /**
     * A disk-safe key for any cache key or URL: the hex MD5 of it.
     */
    public static String toDiskKey(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                String hex = Integer.toHexString(0xFF & b);
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(key.hashCode()).replace('-', '_');
        } catch (java.io.UnsupportedEncodingException e) {
            return String.valueOf(key.hashCode()).replace('-', '_');
        }
    }

    /**
     * The cache folder of the name: on the external cache dir when storage is mounted, else the
     * internal one.
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        File base = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            base = context.getExternalCacheDir();
        }
        if (base == null) {
            base = context.getCacheDir();
        }
        return new File(base, uniqueName);
    }

    /**
     * Bytes free for this app on the volume of path.
     */
    public static long getUsableSpace(File path) {
        return path.getUsableSpace();
    }
}
