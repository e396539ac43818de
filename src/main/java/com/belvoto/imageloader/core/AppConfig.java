package com.belvoto.imageloader.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The image worker under ImageResizer and ImageFetcher: loads data into an ImageView off the main
 * thread, through the memory cache, with a placeholder meanwhile; a view rebound to other data
 * drops the older load. Subclasses decode in processBitmap.
 */
public abstract class AppConfig {

    private static final int MESSAGE_INIT = 0;
    private static final int MESSAGE_FLUSH = 1;

    protected final Context context;
    protected final Resources resources;
    protected ImageCache imageCache;
    /** Size asked for by the current load's option (0: none). */
    protected int requestWidth;
    protected int requestHeight;
    /** Size used when a load asks for none. */
    protected int defaultWidth;
    protected int defaultHeight;

    /** Applied to every decoded bitmap before it is cached and shown; may be null. */
    public BitmapProcessor placeholderTransform;

    private int loadingRes;
    private final ImageLoadOption defaultOption = new ImageLoadOption();
    private final Object pauseLock = new Object();
    private boolean paused;
    private final Map<ImageView, LoadTask> viewTasks =
            Collections.synchronizedMap(new WeakHashMap<ImageView, LoadTask>());

    protected AppConfig(Context context) {
        this.context = context;
        this.resources = context.getResources();
        int size = Math.round(96 * resources.getDisplayMetrics().density);
        defaultWidth = size;
        defaultHeight = size;
    }

    /**
     * Uses the application's global cache and starts it.
     */
    public final void initialize() {
        ImageCache cache = ImageCache.getInstance();
        if (cache == null) {
            // Before the application has set the global cache: the same named cache it will use.
            cache = ImageCache.getInstance(new ImageCache.ImageCacheConfigBuilder(context, "image"));
        }
        setImageCache(cache);
    }

    /**
     * Uses the cache and starts it (its disk caches open on a background thread).
     */
    public final void setImageCache(ImageCache cache) {
        imageCache = cache;
        new CacheTask().execute(MESSAGE_INIT);
    }

    /**
     * The drawable (or color) resource shown while loading.
     */
    public final void setLoadingImage(int resId) {
        loadingRes = resId;
    }

    public final void loadBitmap(Object data, ImageView imageView) {
        loadBitmap(data, defaultOption, imageView);
    }

    public final void loadBitmap(Object data, ImageLoadOption option, ImageView imageView) {
        if (imageView == null) {
            return;
        }
        if (option == null) {
            option = defaultOption;
        }
        String key = String.valueOf(data) + "@" + option.requestImgWidth + "x" + option.requestImgHeight;
        BitmapDrawable cached = (imageCache != null && option.shouldCache)
                ? imageCache.getBitmapFromMemCache(key) : null;
        LoadTask previous = viewTasks.remove(imageView);
        if (previous != null) {
            previous.cancel();
        }
        if (cached != null) {
            imageView.setImageDrawable(cached);
            return;
        }
        if (option.defaultBitmap != null) {
            imageView.setImageBitmap(option.defaultBitmap);
        } else if (option.defaultColor != 0) {
            imageView.setImageDrawable(new ColorDrawable(option.defaultColor));
        } else if (loadingRes != 0) {
            imageView.setImageResource(loadingRes);
        } else {
            imageView.setImageDrawable(null);
        }
        LoadTask task = new LoadTask(data, key, option, imageView);
        viewTasks.put(imageView, task);
        task.executeOnExecutor(BackgroundTask.FIXED_EXECUTOR);
    }

    /**
     * While paused, loads wait before decoding (used during list flings).
     */
    public final void setPaused(boolean pause) {
        synchronized (pauseLock) {
            paused = pause;
            if (!paused) {
                pauseLock.notifyAll();
            }
        }
    }

    /**
     * Drops this fetcher's pending loads, empties the memory cache and flushes the disk caches.
     */
    public final void release() {
        synchronized (viewTasks) {
            for (LoadTask task : viewTasks.values()) {
                task.cancel();
            }
            viewTasks.clear();
        }
        setPaused(false);
        if (imageCache != null) {
            imageCache.clearMemory();
        }
        new CacheTask().execute(MESSAGE_FLUSH);
    }

    /** Disk access: runs on a background thread. */
    protected void initCache() {
        if (imageCache != null) {
            imageCache.initDiskCache();
        }
    }

    /** Disk access: runs on a background thread. */
    protected void clearCache() {
        if (imageCache != null) {
            imageCache.clearCache();
        }
    }

    /** Disk access: runs on a background thread. */
    protected void flush() {
        if (imageCache != null) {
            imageCache.flush();
        }
    }

    /** Disk access: runs on a background thread. */
    protected void closeCache() {
        if (imageCache != null) {
            imageCache.close();
        }
    }

    /**
     * Decodes the data; null when it cannot be loaded. Runs on a background thread.
     */
    protected abstract Bitmap processBitmap(Object data, ImageLoadOption option);

    private final class LoadTask extends BackgroundTask<Void, Void, BitmapDrawable> {
        private final Object data;
        private final String key;
        private final ImageLoadOption option;
        private final ImageView imageView;

        LoadTask(Object data, String key, ImageLoadOption option, ImageView imageView) {
            this.data = data;
            this.key = key;
            this.option = option;
            this.imageView = imageView;
        }

        void cancel() {
            cancelled.set(true);
            future.cancel(false);
        }

        @Override
        public BitmapDrawable doInBackground(Void... args) {
            synchronized (pauseLock) {
                while (paused && !cancelled.get()) {
                    try {
                        pauseLock.wait();
                    } catch (InterruptedException e) {
                        return null;
                    }
                }
            }
            if (cancelled.get()) {
                return null;
            }
            // One fetcher serves views of one size, so the shared request fields hold one value.
            int factor = Math.max(1, option.scaleIncreaseFactor);
            if (option.requestImgWidth > 0 && option.requestImgHeight > 0) {
                requestWidth = option.requestImgWidth * factor;
                requestHeight = option.requestImgHeight * factor;
            } else {
                requestWidth = defaultWidth;
                requestHeight = defaultHeight;
            }
            Bitmap bitmap = processBitmap(data, option);
            if (bitmap == null) {
                return null;
            }
            if (placeholderTransform != null) {
                bitmap = placeholderTransform.process(bitmap);
            }
            BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
            if (imageCache != null && option.shouldCache) {
                imageCache.addBitmapToCache(key, drawable);
            }
            return drawable;
        }

        @Override
        public void onPostExecute(BitmapDrawable drawable) {
            if (cancelled.get() || viewTasks.get(imageView) != this) {
                return;
            }
            viewTasks.remove(imageView);
            if (drawable != null) {
                imageView.setImageDrawable(drawable);
            }
        }
    }

    private final class CacheTask extends BackgroundTask<Integer, Void, Void> {
        @Override
        public Void doInBackground(Integer... args) {
            if (args[0] == MESSAGE_INIT) {
                initCache();
            } else {
                flush();
            }
            return null;
        }
    }
}
