/*
 * Carries a folder entry through the transfer protocol as message type 107. The sender builds it
 * from a File and a child count, fillJson serializes the empty flag and childCount, and writeExtra
 * sends a zero value and finishes the task. The receiver parses that JSON in the String
 * constructor, rebases the name under a renamed parent folder, creates the local directory and
 * registers the item with DeviceRoomManager. Its task finishes right away unless it is a top
 * folder waiting for children.
 */
package com.belvoto.transfer.message;

import com.belvoto.transfer.TheApplication;
import com.belvoto.transfer.model.TransProgressItem;
import com.belvoto.transfer.utils.DeviceRoomManager;
import com.belvoto.transfer.utils.FileUtils;
import com.belvoto.transfer.utils.StreamReader;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class DirectoryMessage extends FileTransferItem {
    /**
     * True for a folder without children, in which case childCount is neither sent nor read.
     */
    boolean empty;

    public DirectoryMessage (File file, String path, String title, TransProgressItem task) {
        super (file, path, title, task);
    }

    public DirectoryMessage (File file, long count) {
        super (file);
        setSize (count);
        setType (17);
    }

    public DirectoryMessage (String json) throws JSONException {
        super (json);
        JSONObject object = new JSONObject (json);
        empty = object.optBoolean ("empty");
        String parentId = this.parentId;
        FileTransferItem device = null;
        if (parentId != null) {
            TransProgressItem parent = DeviceRoomManager.getInstance ().findTransferFile (parentId);
            if (parent != null && parent.device instanceof DirectoryMessage) {
                device = parent.device;
            }
            if (device != null) {
                String prefix = device.fileName;
                String name = fileName;
                // Only the first path segment is replaced by the parent's local name. For example,
                // parent Photos (1) and child Photos/sub give Photos (1)/sub, and a name without a
                // separator stays as it is.
                int i = name.indexOf (File.separatorChar);
                if (i != -1) {
                    String substring = name.substring (i);
                    fileName = prefix + substring;
                }
            }
        }
        // A name containing a .. segment yields no path, so no directory is created, no task is
        // registered and nothing is finished.
        String path = hasParentSegment (fileName)
                ? null
                : FileUtils.getCategoryFilePath (TheApplication.instance, fileName, 17);
        if (path != null) {
            File dir = new File (path);
            setFile (dir);
            dir.mkdirs ();
            initTask (false);
            TransProgressItem task = this.task;
            task.setType (17);
            if (!empty) {
                task.retryLimit = object.optInt ("childCount");
            }
            DeviceRoomManager.getInstance ().addTransferItem (this);
            // A top folder with children completes when its last child does.
            if (task.retryLimit == 0 || task.hasParent ()) {
                this.task.finish ();
            }
        }
    }

    /**
     * Splits on both / and \. For example, a/../b gives true, a..b gives false, and null gives
     * false.
     */
    private static boolean hasParentSegment (String name) {
        if (name == null) {
            return false;
        }
        for (String part : name.split ("[/\\\\]")) {
            if ("..".equals (part)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int getType () {
        return 107;
    }

    @Override
    public final void fillJson (JSONObject json) throws JSONException {
        super.fillJson (json);
        json.put ("empty", empty);
        if (!empty) {
            int childCount = task.retryLimit;
            if (childCount > 0) {
                json.put ("childCount", childCount);
            }
        }
    }

    @Override
    protected final void writeExtra (OutputStream stream) throws IOException {
        // Sends the value 0 as 8 bytes with no file content, then finishes the local task.
        stream.write (StreamReader.toBytes (0L, 8));
        task.finish ();
    }

    @Override
    public final String toString () {
        return "DirectoryMessage{empty=" + empty + "size=" + size + "}";
    }
}
