/*
 * Summarises finished transfers for a stats event and runs as its own thread. It counts the items
 * that reached progress 100 with flags 3 or 4, records the total and per-type counts in the
 * builder and then flushes it.
 */
package com.belvoto.transfer;

import android.util.SparseIntArray;

import com.belvoto.transfer.model.TransProgressItem;
import com.belvoto.transfer.network.DaemonThread;
import com.belvoto.transfer.utils.StatsLogger;

import java.util.ArrayList;

final class RoomExitStatsThread extends DaemonThread {
    final MainActivity activity;
    final StatsLogger.EventBuilder builder;
    final ArrayList<TransProgressItem> items;

    RoomExitStatsThread(MainActivity mainActivity, ArrayList<TransProgressItem> items, StatsLogger.EventBuilder builder) {
        this.activity = mainActivity;
        this.items = items;
        this.builder = builder;
    }

    @Override // java.lang.Runnable
    public final void run() {
        SparseIntArray countsByType = new SparseIntArray();
        int i = 0;
        int completedCount = 0;
        for (TransProgressItem item : this.items) {
            int flags = item.flags;
            // Only items at progress 100 with flags 3 or 4 count; anything else, such as an item
            // at 80 percent, is skipped.
            if (item.progress == 100 && (flags == 4 || flags == 3)) {
                completedCount++;
                int type = item.type;
                // SparseIntArray.get returns 0 for a missing key, so the first item of a type
                // stores 1.
                countsByType.put(type, countsByType.get(type) + 1);
            }
        }
        // The total includes every completed type, even types that get no key of their own in the
        // switch below.
        this.builder.put("total_count", Integer.valueOf(completedCount));
        int size = countsByType.size();
        while (i < size) {
            int type = countsByType.keyAt(i);
            // For completed items of types 11, 11 and 16, this writes total_count 3, video_count 2
            // and file_count 1.
            switch (type) {
                case 11:
                    this.builder.put("video_count", Integer.valueOf(countsByType.get(type)));
                    break;
                case 13:
                    this.builder.put("music_count", Integer.valueOf(countsByType.get(type)));
                    break;
                case 14:
                    this.builder.put("app_count", Integer.valueOf(countsByType.get(type)));
                    break;
                case 15:
                    this.builder.put("contact_count", Integer.valueOf(countsByType.get(type)));
                    break;
                case 16:
                    this.builder.put("file_count", Integer.valueOf(countsByType.get(type)));
                    break;
                case 17:
                    this.builder.put("dir_count", Integer.valueOf(countsByType.get(type)));
                    break;
            }
            i++;
        }
        this.builder.flush();
    }
}
