/*
 * Represents one row of the transfer history content provider and holds the static queries over
 * it. Each query projects a fixed column list and reads the columns by position. It builds
 * TransferHistory items or Device entries from the rows and closes its cursor before returning.
 * queryAllAndCleanup also batch-deletes the rows whose data file is gone, while deleteRecord
 * removes a single row by recordId.
 */
package com.belvoto.transfer.model;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;

import com.belvoto.transfer.db.TransferHistoryContentProvider;
import com.belvoto.transfer.message.Device;
import com.belvoto.transfer.utils.AvatarHelper;
import com.belvoto.transfer.utils.CommonUtils;
import com.belvoto.transfer.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Data item of transfer history
 */
public final class TransferHistory extends BaseItem {
    public int msgType;
    public String thumbFilePath;
    /**
     * Stays -1 until the item is filled from a provider row; deleteRecord uses it as the row id.
     */
    public long recordId = -1;
    public String title;
    public String dataPath;
    public int mediaType;
    public long date;
    public String dateStr;
    public String shortDateStr;
    public long size;
    public String sizeStr;
    public String otherName;
    public int deviceId;
    /**
     * Filled only by queryByDevice, from TransProgressItem.getActionRes on mediaType; the other
     * loaders leave it 0.
     */
    public int defaultIconRes;
    public int openActionNameRes;
    public boolean send;
    public ItemGroup group;

    @Override
    public final String getName() {
        return title;
    }

    @Override
    public File getFile() {
        return new File(this.dataPath);
    }

    /**
     * Keeps both display strings in step with date, one to the minute and one to the day.
     */
    public final void setDate(long date) {
        this.date = date;
        this.dateStr = CommonUtils.formatDate("yyyy-MM-dd HH:mm", date);
        this.shortDateStr = CommonUtils.formatDate("yyyy-MM-dd", date);
    }

    public final void setSize(long size) {
        this.size = size;
        this.sizeStr = CommonUtils.formatFileSize(size);
    }

    @Override
    public final long getSize() {
        return size;
    }

    /**
     * Delete record only, not data file!
     */
    public final void deleteRecord(Context context) {
        // The selection is the long recordId appended to "_id=".
        context.getContentResolver()
                .delete(TransferHistoryContentProvider.CONTENT_URI, "_id=" + this.recordId,
                        null);
    }

    /**
     * Query history of one device.
     */
    public static ArrayList<TransferHistory> queryByDevice(Context context, int deviceId) {
        ArrayList<TransferHistory> result = new ArrayList<>();
        Cursor c = null;

        // This column order fixes the indexes read below; size is index 6 and send is index 7, the
        // reverse of queryAllAndCleanup.
        final String[] Projection = new String[]{"_id", "title", "data",
                "date", "type", "thumb_path", "size",
                "send", "device_id", "msg_type", "other_name"};

        try {
            // Rows of the given device, oldest first by date.
            c = context.getContentResolver().query(TransferHistoryContentProvider.CONTENT_URI, Projection,
                    "device_id=?",
                    new String[]{String.valueOf(deviceId)}, "date");

            // The do-while reads a row only after moveToFirst succeeds, so an empty result gives
            // an empty list.
            if (c != null && c.moveToFirst()) {
                do {
                    TransferHistory item = new TransferHistory();
                    item.recordId = c.getLong(0);
                    item.title = c.getString(1);
                    item.dataPath = c.getString(2);
                    // Assigned directly rather than through setDate, so dateStr and shortDateStr
                    // stay null for these items.
                    item.date = c.getLong(3);
                    item.mediaType = c.getInt(4);
                    item.thumbFilePath = c.getString(5);
                    item.setSize(c.getLong(6));
                    item.send = c.getInt(7) == 1;
                    item.deviceId = c.getInt(8);

                    int request = c.getInt(9);
                    // A stored msg_type of 0 is replaced by 3 for sent items and by 4 for received
                    // ones.
                    if (request == 0) {
                        request = item.send ? 3 : 4;
                    }

                    item.msgType = request;
                    item.otherName = c.getString(10);

                    int[] iconAndActionNameRes = TransProgressItem.getActionRes(item.mediaType);
                    item.defaultIconRes = iconAndActionNameRes[0];
                    item.openActionNameRes = iconAndActionNameRes[1];

                    result.add(item);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            // ignored
        }
        // Any exception while reading is swallowed and the items gathered so far are returned; the
        // cursor is closed here in either case.
        if (c != null) {
            c.close();
        }
        return result;
    }

    /**
     * Query all transfer history and delete the records whose data file no longer exists.
     */
    public static ArrayList<TransferHistory> queryAllAndCleanup(Context context) {
        ArrayList<TransferHistory> result = new ArrayList<>();
        Cursor c = null;
        // Ids of rows whose data file is missing, collected while the cursor is open and deleted
        // afterwards in one batch.
        HashSet<Long> deletions = new HashSet<>();
        final String[] Projection = new String[]{"_id", "title", "data",
                "date", "type", "thumb_path", "send", "size",
                "other_name", "msg_type"};
        // Excludes msg_type 1 and 2; countAll uses the same filter.
        final String WHERE_CLAUSE = "msg_type !=? AND msg_type !=? ";
        final String[] Args = {"2", "1"};

        // Unlike queryByDevice, this query is not wrapped in try, so a provider exception reaches
        // the caller.
        c = context.getContentResolver().query(TransferHistoryContentProvider.CONTENT_URI, Projection, WHERE_CLAUSE,
                Args, "date");

        if (c != null && c.moveToFirst()) {
            do {
                String dataPath = c.getString(2);
                long recordId = c.getLong(0);

                // Rows with a missing data file are not returned, and their ids are queued for
                // deletion.
                if (FileUtils.fileExists(dataPath)) {
                    TransferHistory item = new TransferHistory();
                    item.recordId = recordId;
                    item.title = c.getString(1);
                    item.dataPath = dataPath;
                    item.setDate(c.getLong(3));
                    item.mediaType = c.getInt(4);
                    item.thumbFilePath = c.getString(5);
                    item.send = c.getInt(6) == 1;
                    item.setSize(c.getLong(7));
                    item.otherName = c.getString(8);
                    // The stored msg_type is kept as it is here, including 0, and deviceId and the
                    // icon and action fields are not read.
                    item.msgType = c.getInt(9);

                    result.add(item);
                } else {
                    deletions.add(recordId);
                }
            } while (c.moveToNext());
        }

        if (c != null) {
            c.close();
        }

        // Deletes run only after the cursor is closed, as one applyBatch under the history
        // authority. A batch failure is ignored, so stale rows can remain until the next call.
        if (deletions.size() > 0) {
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            for (Long id : deletions) {
                operations.add(ContentProviderOperation
                        .newDelete(TransferHistoryContentProvider.CONTENT_URI)
                        .withSelection(
                                "_id=?",
                                new String[]{String.valueOf(id)})
                        .build());
            }

            try {
                context.getContentResolver().applyBatch("com.belvoto.transfer.history", operations);
            } catch (Exception e) {
                // ignored
            }
        }

        return result;
    }

    /**
     * Counts rows using the same msg_type filter as queryAllAndCleanup, without checking data
     * files; a null cursor counts as 0.
     */
    public final static int countAll(Context context) {
        final String WHERE_CLAUSE = "msg_type !=? AND msg_type !=? ";
        final String[] Args = {"2", "1"};
        Cursor cursor = context.getContentResolver().query(TransferHistoryContentProvider.CONTENT_URI,
                new String[]{"_id"}, WHERE_CLAUSE, Args, null);
        int count = cursor == null ? 0 : cursor.getCount();
        if (cursor != null) {
            cursor.close();
        }
        return count;
    }

    /**
     * Query the distinct device names of the history records.
     */
    public static ArrayList<Device> queryDeviceNames(Context context) {
        ArrayList<Device> result = new ArrayList<>();
        Cursor c = null;
        try {
            // Requests other_name from rows with device_id 0 and msg_type 0.
            c = context.getContentResolver().query(TransferHistoryContentProvider.CONTENT_URI,
                    new String[]{"other_name"},
                    "device_id=0 AND msg_type=0", null, "GROUP BY other_name");
            if (c != null && c.moveToFirst()) {
                int i = 0;
                do {
                    // Avatars are assigned in a cycle of eight: i is used, incremented and then
                    // reduced mod 8, so the ninth name gets avatar index 0 again.
                    final Device dev = new Device(c.getString(0),
                            AvatarHelper.getAvatarRes(i++));
                    dev.lastConnectLabel = "";
                    result.add(dev);
                    i %= 8;
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            // ignored
        }
        if (c != null) {
            c.close();
        }
        return result;
    }

    /**
     * Get ID of latest item.
     */
    public final static long queryLatestId(Context context) {
        // Newest row first by date; the method returns that row's _id, or 0 when there is no row
        // or the cursor is null.
        Cursor c = context.getContentResolver()
                .query(TransferHistoryContentProvider.CONTENT_URI, new String[]{"_id"}, null, null,
                        "date DESC");
        long id = 0;
        if (c != null && c.moveToFirst()) {
            id = c.getLong(0);
        }
        if (c != null) {
            c.close();
        }
        return id;
    }

    @Override
    public String toString() {
        return "TransferHistory{" +
                "msgType=" + msgType +
                ", thumbFilePath='" + thumbFilePath + '\'' +
                ", _id=" + recordId +
                ", title='" + title + '\'' +
                ", data='" + dataPath + '\'' +
                ", type=" + mediaType +
                ", date=" + date +
                ", dateStr='" + dateStr + '\'' +
                ", shortDateStr='" + shortDateStr + '\'' +
                ", size=" + size +
                ", sizeStr='" + sizeStr + '\'' +
                ", otherName='" + otherName + '\'' +
                ", deviceID=" + deviceId +
                ", defaultIconRes=" + defaultIconRes +
                ", openActionNameStrRes=" + openActionNameRes +
                ", send=" + send +
                ", mGroup=" + group +
                '}';
    }
}
