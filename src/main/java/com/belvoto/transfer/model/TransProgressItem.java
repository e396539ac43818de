/*
 * Tracks one transfer entry's progress and its place in a parent/child tree, and maps a type code
 * to an icon and an action label. Parents are found lazily by parentId through
 * DeviceRoomManager.findTransferFile and cached in parentItem. addProgress adds bytes to the
 * topmost ancestor it can reach and feeds DeviceRoomManager's counters and progress listener.
 * finish marks items complete moving upward, and when it reaches the root it records history and
 * posts message 5 on MessageBus.
 */
package com.belvoto.transfer.model;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.belvoto.R;
import com.belvoto.transfer.TheApplication;
import com.belvoto.transfer.db.TransferHistoryManager;
import com.belvoto.transfer.message.Device;
import com.belvoto.transfer.message.FileTransferItem;
import com.belvoto.transfer.utils.CommonUtils;
import com.belvoto.transfer.utils.DeviceRoomManager;
import com.belvoto.transfer.utils.MessageBus;

public class TransProgressItem {
    public String iconPath;
    public String title;
    public long size;
    public String sizeStr;
    /**
     * A percentage that addProgress derives from translatedSize and size; finish sets it to 100.
     */
    public int progress;
    public long date;
    private TransProgressItem parentItem;
    public String parentId;
    public String itemId;
    /**
     * Bytes counted so far, kept only on the item that addProgress resolves as the top of the
     * chain.
     */
    private long translatedSize;
    public Drawable iconDrawable;
    public int type;
    public boolean saved;
    public int iconRes;
    public int textRes;
    public int openRes;
    public Device detail;
    public String tag;
    public FileTransferItem device;
    public String sourcePath;
    public int flags;
    /**
     * Raised each time a child finishes; finish moves past this item only when the count equals
     * retryLimit.
     */
    private int visitCount;
    public int retryLimit;
    public boolean selected;
    public boolean countsTowardTotal;
    private static final String TAG = TransProgressItem.class.getSimpleName();

    public TransProgressItem(String path, int flags) {
        this.sourcePath = path;
        this.flags = flags;
    }

    public TransProgressItem() {
    }

    /**
     * Returns {drawable, string} for a type code: 15, for example, gives the contact icon and the
     * import label, and unknown codes fall back to the file icon and the open label. setType holds
     * the same table, so any change must be made in both.
     */
    public static int[] getActionRes(int type) {
        int[] res = new int[2];
        switch (type) {
            case 14:
                res[0] = R.drawable.icon_app_empty;
                res[1] = R.string.install;
                break;
            case 13:
                res[0] = R.drawable.icon_item_music;
                res[1] = R.string.play;
                break;
            case 12:
                res[0] = R.drawable.icon_item_file;
                res[1] = R.string.view;
                break;
            case 11:
                res[0] = R.drawable.icon_movie_list_item_default;
                res[1] = R.string.play;
                break;
            case 15:
                res[0] = R.drawable.icon_item_contact;
                res[1] = R.string.action_import;
                break;
            case 17:
                res[0] = R.drawable.icon_item_folder;
                res[1] = R.string.open;
                break;
            case 18:
                res[0] = R.drawable.icon_item_doc;
                res[1] = R.string.open;
                break;
            default:
                res[0] = R.drawable.icon_item_file;
                res[1] = R.string.open;
                break;
        }
        return res;
    }

    /**
     * Sets type and fills iconRes and textRes using the same cases as getActionRes.
     */
    public final void setType(int type) {
        this.type = type;
        switch (type) {
            case 14:
                this.iconRes = R.drawable.icon_app_empty;
                this.textRes = R.string.install;
                break;
            case 13:
                this.iconRes = R.drawable.icon_item_music;
                this.textRes = R.string.play;
                break;
            case 12:
                this.iconRes = R.drawable.icon_item_file;
                this.textRes = R.string.view;
                break;
            case 11:
                this.iconRes = R.drawable.icon_movie_list_item_default;
                this.textRes = R.string.play;
                break;
            case 15:
                this.iconRes = R.drawable.icon_item_contact;
                this.textRes = R.string.action_import;
                break;
            case 17:
                this.iconRes = R.drawable.icon_item_folder;
                this.textRes = R.string.open;
                break;
            case 18:
                this.iconRes = R.drawable.icon_item_doc;
                this.textRes = R.string.open;
                break;
            default:
                this.iconRes = R.drawable.icon_item_file;
                this.textRes = R.string.open;
                break;
        }
    }

    public final TransProgressItem getParentItem() {
        // A failed lookup leaves parentItem null, so the lookup is repeated on the next call.
        if (hasParent() && this.parentItem == null) {
            this.parentItem = DeviceRoomManager.getInstance().findTransferFile(this.parentId);
        }
        return this.parentItem;
    }

    public final void setParentItem(TransProgressItem item) {
        this.parentItem = item;
        // Requires a non-null item; the parent id is copied from that item's itemId at this
        // moment.
        this.parentId = item.itemId;
    }

    public final boolean hasParent() {
        return !TextUtils.isEmpty(this.parentId);
    }

    public final boolean addProgress(long translated) {
        TransProgressItem item = this;
        // Climbs to the highest ancestor that can be resolved; if a parentId cannot be found, the
        // walk stops at the last item reached.
        while (item.hasParent()) {
            if (item.parentItem == null) {
                item.parentItem = DeviceRoomManager.getInstance().findTransferFile(item.parentId);
            }
            if (item.parentItem == null) {
                break;
            }
            item = item.parentItem;
        }
        int oldProgress = item.progress;
        item.translatedSize += translated;
        // A float ratio times 100, truncated: 50 of 200 bytes gives 25. With size 0 the ratio is
        // infinite or NaN, which the int cast turns into Integer.MAX_VALUE or 0.
        item.progress = (int) ((item.translatedSize * 1.0f / item.size) * 100);
        DeviceRoomManager roomManager = DeviceRoomManager.getInstance();
        boolean countsTowardTotal = item.countsTowardTotal;
        // Only positive amounts touch the shared counters, and lastSendTime and the listener are
        // updated only for items with countsTowardTotal set.
        if (translated > 0) {
            roomManager.lastRecvTime += translated;
            if (countsTowardTotal) {
                roomManager.lastSendTime += translated;
                if (roomManager.progressListener != null) {
                    roomManager.progressListener.onProgress(roomManager.lastSendTime);
                }
            }
        }
        // True only when the whole-number percentage of the top item changed.
        return oldProgress != item.progress;
    }

    public final void finish() {
        TransProgressItem item = this;
        // Marks the current item 100, moves to its parent and counts one finished child there. The
        // loop repeats for that parent only when its visitCount now equals retryLimit: with
        // retryLimit 3, the third child to finish completes the parent.
        do {
            item.progress = 100;
            if (item.hasParent()) {
                if (item.parentItem == null) {
                    item.parentItem = DeviceRoomManager.getInstance().findTransferFile(item.parentId);
                }
                // An unresolved parent ends the walk without recording anything.
                if (item.parentItem == null) {
                    return;
                }
                item = item.parentItem;
                item.visitCount++;
            } else {
                // Reached only at an item with no parent: history is written when device is set,
                // and then message 5 is posted with that item.
                if (item.device != null) {
                    TransferHistoryManager.recordTransfer(TheApplication.instance, item, item.device.source);
                }
                MessageBus.send(5, item);
                return;
            }
        } while (item.visitCount == item.retryLimit);
    }

    public final void setSize(long size) {
        this.size = size;
        this.sizeStr = CommonUtils.formatFileSize(size);
    }

    @Override
    public String toString() {
        return "TransProgressItem{" +
                "icon='" + iconPath + '\'' +
                ", title='" + title + '\'' +
                ", size=" + size +
                ", sizeStr='" + sizeStr + '\'' +
                ", progress=" + progress +
                ", date=" + date +
                ", mParentItem=" + parentItem +
                ", pid=" + parentId +
                ", id=" + itemId +
                ", translatedSize=" + translatedSize +
                ", type=" + type +
                ", saved=" + saved +
                '}';
    }

    public final String toShortString() {
        return "size=" + sizeStr +
                ", progress=" + progress +
                ", pid=" + parentId +
                ", id=" + itemId +
                ", translatedSize=" + translatedSize +
                ", type=" + type;
    }
}
