/*
 * Filters a list of cache download items down to those that need fetching, broadcasts their total
 * size, then downloads them with itself as listener. An item is kept if its target is in internal
 * storage, its recorded file version differs from its signature, or it has an expected hash but
 * the file length differs from the expected size; the rest are removed. Each finished download
 * goes to CacheMover on the shared ThreadPool when its byte count is within 32 of the expected
 * size; otherwise its temporary file is deleted.
 */
package com.belvoto.transfer.update.cache;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.belvoto.transfer.update.download.DownloadItem;
import com.belvoto.transfer.update.download.DownloadListener;
import com.belvoto.transfer.update.download.DownloadTask;

import org.base.lib.thread.ThreadPool;
import org.base.core.util.FileVersions;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CacheCleaner extends DownloadTask implements DownloadListener {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    final LinkedList<DownloadItem> entries;

    @Override
    public final Integer call() {
        int i = 0;
        Iterator<DownloadItem> it = this.entries.iterator();
        while (it.hasNext()) {
            CachePath path = (CachePath) it.next().payload;
            // Example: a non-internal item of size 4096 with a matching version and no
            // expectedHash is removed; a mismatching one adds 4096 to the total.
            if (path.internal || FileVersions.getFileVersion(path.file.getAbsolutePath(), false) != path.signature || (path.expectedHash != null && path.file.length() != ((long)path.size))) {
                i = path.size + i;
            } else {
                it.remove();
            }
        }
        Intent intent = new Intent("com.apus.launcher.action.FUS");
        intent.putExtra("ex_up_size", i);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }
        downloadAll(this.entries);
        return 0;
    }

    public CacheCleaner(Context context, LinkedList<DownloadItem> tasks) {
        super(context);
        this.listener = this;
        this.entries = tasks;
    }

    @Override
    public final void onItemDone(DownloadItem task) {
        if (task.payload instanceof CachePath) {
            if (task.bytesDone > 0) {
                CachePath item = (CachePath) task.payload;
                // Example: expecting 1000 bytes, 970 done differs by 30 and is moved, while 960 is
                // deleted.
                if (Math.abs(((long) item.size) - task.bytesDone) < 32) {
                    ThreadPool.getInstance().execute(new CacheMover(this.context, task.localPath, item));
                } else {
                    new File(task.localPath).delete();
                }
            } else {
                new File(task.localPath).delete();
            }
        }
    }

    @Override
    public final void onAllDone() {
        Intent intent = new Intent("com.apus.launcher.action.FUF");
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }
}
