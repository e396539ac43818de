/*
 * Loads image thumbnails and caches them in memory, keyed by media id or file path. loadThumbnail
 * decodes a media-store thumbnail on the calling thread. display decodes a file on one of two
 * worker threads and hands the result back through a Handler on the caller's thread. Both use
 * two-pass decoding, reading the image bounds first and then choosing a power-of-two sample size.
 * Results go into a shared LruCache whose size is counted in bytes.
 */
package com.belvoto.transfer.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.LruCache;
import android.widget.ImageView;

import com.belvoto.transfer.TheApplication;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThumbnailLoader {
	private LruCache<String, Bitmap> cache;
	/**
	 * Created eagerly when the class loads; every caller shares this one cache and thread pool.
	 */
	private static ThumbnailLoader instance = new ThumbnailLoader();

	public static ThumbnailLoader getInstance() {
		return instance;
	}

	private ThumbnailLoader() {
		long maxMemory = Runtime.getRuntime().maxMemory();
		// The cache holds 2% of the maximum heap, in bytes because sizeOf returns getByteCount():
		// a 256 MB heap gives about 5.1 MB.
		int cacheSize = (int) (maxMemory * 0.02f);

		cache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	/**
	 * Target size for loadThumbnail. While either is 0, calculateSampleSize does not downsample.
	 */
	public int thumbWidth;
	public int thumbHeight;
	
	/**
	 * The bounds pass decodes nothing, which lets the second pass pick a sample size. An
	 * OutOfMemoryError returns null without caching; other exceptions are counted and leave thumb
	 * null.
	 */
	public final Bitmap loadThumbnail(long id) {
		String key = String.valueOf(id);
		Bitmap thumb = getCachedBitmap(key);
		if (thumb == null) {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				MediaStore.Images.Thumbnails.getThumbnail(TheApplication.instance
						.getContentResolver(), id,
						MediaStore.Images.Thumbnails.MINI_KIND, options);
				options.inSampleSize = calculateSampleSize(options, thumbWidth, thumbHeight);
				options.inJustDecodeBounds = false;
				options.inPurgeable = true;
				options.inInputShareable = true;
				thumb = MediaStore.Images.Thumbnails.getThumbnail(
						TheApplication.instance.getContentResolver(),
						id,
						MediaStore.Images.Thumbnails.MINI_KIND, options);
			} catch (OutOfMemoryError e) {
				return null;
			} catch (Exception e) {
				StatsLogger.incrementCounter(TheApplication.instance, 20002);
			}
			if (thumb != null) {
				putCachedBitmap(key, thumb);
			}
		}
		return thumb;
	}
	
	public static interface ImageCallback {
		void onImageLoaded(Bitmap bitmap, ImageView target);
	}
	
	public final void display(final String path, final ImageView target, final ImageCallback callback) {
		// Tagging the view with its path under its own id lets later steps see whether the view
		// has since been bound to another path. The worker and the handler both skip stale
		// results.
		target.setTag(target.getId(), path);
		Bitmap thumb = getCachedBitmap(path);
		// A Handler made with no Looper binds to the calling thread's Looper, so display must be
		// called on a thread that has one, such as the main thread.
		final Handler handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				if (path.equals(target.getTag(target.getId()))) {
					callback.onImageLoaded((Bitmap) msg.obj, target);
				}
			};
		};
		
		if (thumb == null) {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					Object tag = target.getTag(target.getId());
					if (!path.equals(tag)) {
						return;
					}
					try {
						String filePath = path;
						if (filePath.startsWith("file://")) {
							filePath = filePath.substring(7);
						}
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(filePath, options);
						// Measured sizes are 0 before layout, and then the screen size is used as
						// the bound.
						final int screenWidth = target.getMeasuredWidth();
						final int screenHeight = target.getMeasuredHeight();
						options.inSampleSize = calculateSampleSize(options, screenWidth > 0 ? screenWidth : TheApplication.screenWidth,
								screenHeight > 0 ? screenHeight : TheApplication.screenHeight);
						options.inJustDecodeBounds = false;
						options.inPurgeable = true;
						options.inInputShareable = true;
						Bitmap thumb = BitmapFactory.decodeFile(filePath, options);
						Message msg = handler.obtainMessage();
						msg.obj = thumb;
						// The message is sent even when decoding gives null, so the callback may
						// get a null bitmap. putCachedBitmap ignores null.
						handler.sendMessage(msg);
						putCachedBitmap(path, thumb);
					} catch (Throwable t) {
					}
				}
			});
		} else {
			// A cache hit calls back at once on the calling thread, before display returns.
			callback.onImageLoaded(thumb, target);
		}
	}
	

	private ExecutorService executor = Executors.newFixedThreadPool(2);
	
	private void putCachedBitmap(String key, Bitmap value) {
		// The first bitmap stored under a key wins; a later value for the same key is dropped.
		Bitmap existing = getCachedBitmap(key);
		if (existing == null && value != null) {
			cache.put(key, value);
		}
	}

	private Bitmap getCachedBitmap(String key) {
		return cache.get(key);
	}

	/**
	 * 从文件中读取图片大小时，调整图片大小，防止OOM
	 * 
	 * @param options
	 *            获取到的options(即调用了BitmapFactory.decodeFile
	 *            ，但设置了inJustDecodeBounds=true)
	 * @param maxWidth
	 *            较宽的大小（横向或纵向）
	 * @param maxHeight
	 *            较高的大小（横向或纵向）
	 * @return 实际SampleSize
	 */
	private static int calculateSampleSize(BitmapFactory.Options options,
			int maxWidth, int maxHeight) {
		// Example: a 4000x3000 image with bounds 1000x1000. The first loop halves while both sides
		// exceed the bounds, giving 4. The pixel check gives 12,000,000/16 = 750,000, which is
		// under 2,000,000, so no change. The final doubling returns 8, about 500x375.
		int resSampleSize = 1;
		int originWidth = options.outWidth;
		int originHeight = options.outHeight;
		if (maxWidth > 0 && maxHeight > 0
				&& (originWidth > maxWidth || originHeight > maxHeight)) {
			while ((originWidth / resSampleSize) > maxWidth
					&& (originHeight / resSampleSize) > maxHeight) {
				resSampleSize *= 2;
			}
			long maxSize = originWidth * originHeight
					/ (resSampleSize * resSampleSize);
			long maxSize2 = maxWidth * maxHeight * 2;
			while (maxSize > maxSize2) {
				resSampleSize *= 2;
				maxSize /= 2;
			}
		}
		// Whenever any reduction was chosen, the size is doubled once more, so results are 1, 4, 8
		// and so on, never 2.
		if (resSampleSize > 1) {
			resSampleSize *= 2;
		}
		return resSampleSize;
	}
}
