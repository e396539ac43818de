/*
 * Runs each enqueued item as its own SingleDownloadTask on a shared pool. pendingItems is used to
 * skip an item that is already waiting or running, and the task removes the item again when it
 * finishes.
 */
package com.belvoto.transfer.update.download;

import android.content.Context;

import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class DownloadManager2 {
	static final ConcurrentSkipListSet<DownloadItem> pendingItems;
	static final ThreadPoolExecutor executor;
	
	public static void enqueue(Context context, DownloadItem item) {
		final ThreadPoolExecutor mThreadPoolExecutor = executor;
		final ConcurrentSkipListSet<DownloadItem> mPendingItems = pendingItems;
		
		// 已经在队列了.
		if (mPendingItems.contains(item)) {
			return;
		}
		
		mPendingItems.add(item);
		mThreadPoolExecutor.submit(new SingleDownloadTask(context, item, mPendingItems));
	}
	
	static {
		pendingItems = new ConcurrentSkipListSet<DownloadItem>();
		// With an unbounded queue, the pool does not grow past its four core threads; extra tasks
		// wait in the deque.
		executor = new ThreadPoolExecutor(4, 8, 5, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());
	}
}
