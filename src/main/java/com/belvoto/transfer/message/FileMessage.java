/*
 * Represents one file transfer and turns a picked item into the messages that send it.
 * createMessages builds either one FileMessage or, for a folder, a DirectoryMessage followed by a
 * message for every scanned entry. A chosen thumbnail travels with the file as a path or a Bitmap.
 * On the sending side writeExtra streams the file's length, an optional thumbnail, then the file
 * bytes. On the receiving side the JSON constructor resolves and checks the target path and
 * registers the item with DeviceRoomManager, and readExtra then consumes the same layout from the
 * socket, reporting progress through MessageBus on the parent task when one exists.
 */
package com.belvoto.transfer.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextUtils;

import com.belvoto.imageloader.core.CacheKeys;
import com.belvoto.imageloader.core.ImageFetcher;
import com.belvoto.transfer.TheApplication;
import com.belvoto.transfer.model.ApkFile;
import com.belvoto.transfer.model.BaseItem;
import com.belvoto.transfer.model.Contact;
import com.belvoto.transfer.model.Picture;
import com.belvoto.transfer.model.TransProgressItem;
import com.belvoto.transfer.model.TransferHistory;
import com.belvoto.transfer.model.Video;
import com.belvoto.transfer.utils.DeviceRoomManager;
import com.belvoto.transfer.utils.DiskScanner;
import com.belvoto.transfer.utils.DrawableUtils;
import com.belvoto.transfer.utils.FileUtils;
import com.belvoto.transfer.utils.MediaScanner;
import com.belvoto.transfer.utils.MessageBus;
import com.belvoto.transfer.utils.StreamReader;
import com.belvoto.transfer.utils.ThumbnailLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message type 102 in Message2.read; the item's own media type travels separately under the JSON
 * key "type".
 */
public class FileMessage extends FileTransferItem {
    private static final String TAG = FileMessage.class.getSimpleName();
    /**
     * Bitmap preview; writeExtra sends it only for items of type 12 that have no thumbPath.
     */
    private Bitmap thumbnail;

    /**
     * Returns an empty list when the item has no file. A directory yields the DirectoryMessage
     * first and then one entry per scanned path, all sharing the directory's task as parent. A
     * plain file yields a single FileMessage whose preview comes from a TransferHistory thumbnail
     * path first and otherwise from the item's type.
     */
    public static ArrayList<FileTransferItem> createMessages(final BaseItem item) {
        ArrayList<FileTransferItem> ret = new ArrayList<>();
        final File file = item.getFile();
        if (file != null) {
            if (file.isDirectory()) {
                DiskScanner scanner = new DiskScanner();
                ArrayList<File> files = scanner.queryFiles(file.getAbsolutePath());
                long fileSize = scanner.getTotalSize();
                DirectoryMessage directoryMessage = new DirectoryMessage(file, fileSize);
                ret.add(directoryMessage);
                int count = files.size();
                // An empty folder is sent as the bare DirectoryMessage flagged empty, with no
                // child messages.
                if (count == 0) {
                    directoryMessage.empty = true;
                } else {
                    directoryMessage.task.retryLimit = count;
                    final TransProgressItem parentTask = directoryMessage.task;
                    final String parentName = directoryMessage.id;
                    // Child names are made relative to the folder's parent so they keep the folder
                    // name: for /sdcard/Photos the parent /sdcard gives 7 + 1 = 8, and
                    // /sdcard/Photos/a.jpg becomes "Photos/a.jpg".
                    final int startIndex = file.getParentFile().getAbsolutePath().length() + 1;
                    for (File f : files) {
                        String name = f.getAbsolutePath().substring(startIndex);
                        FileTransferItem messageItem;
                        if (f.isDirectory()) {
                            messageItem = new DirectoryMessage(f, parentName, name, parentTask);
                        } else {
                            messageItem = new FileMessage(f, parentName, name, parentTask);
                        }
                        ret.add(messageItem);
                    }
                }
            } else {
                final FileMessage fileMessage = new FileMessage(file);
                final String title = item.getName();
                fileMessage.title = title;
                fileMessage.task.title = title;
                ret.add(fileMessage);
                fileMessage.setType(item.getType());
                if (item instanceof TransferHistory) {
                    TransferHistory history = (TransferHistory) item;
                    if (!TextUtils.isEmpty(history.thumbFilePath)) {
                        fileMessage.setThumbPath(history.thumbFilePath);
                    }
                }
                // A history thumbnail wins; the type-based lookup below runs only when none was
                // set.
                if (fileMessage.thumbPath == null) {
                    Context context = TheApplication.instance;
                    switch (item.getType()) {
                        // Any failure while parsing the cover path or finding the thumbnail is
                        // swallowed, leaving the file to be sent without a preview.
                        case 11:
                            try {
                                String coverPath = ((Video) item).coverPath;
                                long id = CacheKeys.parseVideoThumbId(coverPath);
                                String thumbPath = MediaScanner.findVideoThumbnail(context, id);
                                fileMessage.setThumbPath(thumbPath);
                            } catch (Exception e) {
                            }
                            break;
                        case 12:
                            if (item instanceof Picture) {
                                fileMessage.setThumbnail(ThumbnailLoader.getInstance().loadThumbnail(((Picture) item).id));
                            }
                            break;
                        case 14: {
                            String thumbPath = FileUtils.createThumbnailPath(context);
                            Drawable drawable = null;
                            ApkFile appItem = (ApkFile) item;
                            if (appItem.icon != null) {
                                drawable = appItem.icon;
                            } else if (!TextUtils.isEmpty(appItem.label)) {
                                // The label may encode an icon source as "Package:" plus a package
                                // name or "ApkFile:" plus an apk path; any other label leaves
                                // drawable null.
                                if (CacheKeys.hasPrefix(appItem.label, "Package:")) {
                                    String packageName = CacheKeys.stripPrefix(appItem.label, "Package:");
                                    drawable = ImageFetcher.getAppIcon(context.getPackageManager(), packageName);
                                } else if (CacheKeys.hasPrefix(appItem.label, "ApkFile:")) {
                                    String apkPath = CacheKeys.stripPrefix(appItem.label, "ApkFile:");
                                    drawable = ImageFetcher.getApkIcon(context.getPackageManager(), apkPath);
                                }
                            }
                            // A saved icon becomes thumbPath and is sent to the peer; if saving
                            // fails the drawable only decorates the local task.
                            if (drawable != null) {
                                if (DrawableUtils.saveDrawable(drawable, thumbPath)) {
                                    fileMessage.setThumbPath(thumbPath);
                                } else {
                                    fileMessage.task.iconDrawable = drawable;
                                }
                            }
                        }
                        break;

                        // The contact photo only sets the local task icon, not thumbPath, so
                        // writeExtra sends no preview for this case.
                        case 15: {
                            String path = ((Contact) item).photo;
                            if (!TextUtils.isEmpty(path)) {
                                fileMessage.task.iconPath = path;
                            }
                        }
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Receiving constructor: the base class parses the shared fields, and the JSON is parsed again
     * here for the item type.
     */
    public FileMessage(String s) throws JSONException {
        super(s);
        JSONObject json = new JSONObject(s);
        TransProgressItem parentTask = null;
        // When the parent is a received folder, the first path segment is replaced by the parent's
        // local name: parent "Photos (1)" and fileName "Photos/a.jpg" give "Photos (1)/a.jpg".
        if (parentId != null) {
            parentTask = DeviceRoomManager.getInstance().findTransferFile(parentId);
            if (parentTask != null && parentTask.device instanceof DirectoryMessage) {
                String parentFileName = parentTask.device.fileName;
                int index = fileName.indexOf(File.separatorChar);
                if (index != -1) {
                    fileName = parentFileName + fileName.substring(index);
                }
            }
        }
        // Runs after the rename so the final name is checked; the JSONException makes
        // Message2.read return null for this message.
        if (hasParentReference(fileName)) {
            throw new JSONException("Invalid file name: " + fileName);
        }
        int t = json.getInt("type");
        setType(t);
        // A null path leaves file unset.
        String path = FileUtils.getCategoryFilePath(TheApplication.instance, fileName, t);
        if (path != null) {
            setFile(new File(path));
        }
        // Task setup must precede linking the parent and registering, since both use task.
        initTask(false);
        if (parentTask != null) {
            task.setParentItem(parentTask);
        }
        DeviceRoomManager.getInstance().addTransferItem(this);
    }

    private FileMessage(File file) {
        super(file);
    }

    /**
     * Splits on both '/' and '\\' and matches whole segments only: "a/../b" and "..\\x" return
     * true, "a..b" returns false, null returns false.
     */
    private static boolean hasParentReference(String name) {
        if (name == null) {
            return false;
        }
        for (String part : name.split("[/\\\\]")) {
            if ("..".equals(part)) {
                return true;
            }
        }
        return false;
    }

    private FileMessage(File file, String parentName, String name, TransProgressItem parentTask) {
        super(file, parentName, name, parentTask);
    }

    // Skips up to count bytes, falling back to reading when skip() does not consume them all
    private static void skipBytes(InputStream is, long count) {
        // Tries skip() once, then reads into a 1024-byte buffer until count is used up, the stream
        // ends or an IOException occurs. Errors are swallowed because callers use this only to
        // drain a message they have already given up on.
        if (count > 0) {
            try {
                long skipped = is.skip(count);
                if (skipped > 0) {
                    count -= skipped;
                    if (count <= 0) {
                        return;
                    }
                }
            } catch (IOException e) {
            }
            // Each pass asks for at most the bytes still owed, so a pass with nothing left reads 0
            // bytes and returns.
            byte[] buff = new byte[1024];
            while (true) {
                int len = count <= 1024 ? (int) count : 1024;
                try {
                    int readed = is.read(buff, 0, len);
                    count -= readed;
                    if (readed <= 0) {
                        return;
                    }
                } catch (IOException e) {
                    return;
                }
            }
        }
    }

    @Override
    public final void fillJson(JSONObject json) throws JSONException {
        super.fillJson(json);
        json.put("type", type);
    }

    /**
     * Local thumbnail file sent by writeExtra; setThumbPath keeps it equal to task.iconPath.
     */
    private String thumbPath;

    private void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
        task.iconPath = thumbPath;
    }

    /**
     * A null bitmap clears the field but leaves any earlier task icon in place.
     */
    public final void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
        if (thumbnail != null) {
            task.iconDrawable = new BitmapDrawable(thumbnail);
        }
    }

    @Override
    public final int getType() {
        return 102;
    }

    @Override
    protected final void readExtra(StreamReader reader, long extraDataLength) {
        // Layout after the 8-byte extra length that Message2.read consumed: an 8-byte thumbnail
        // length, that many thumbnail bytes, then extraDataLength file bytes, so extraDataLength
        // counts the file alone.
        InputStream is = reader.stream;
        TransProgressItem mCurrTransItem = task;
        TransProgressItem parentItem = mCurrTransItem.getParentItem();
        final TransProgressItem notifyItem = parentItem != null ? parentItem : mCurrTransItem;
        // Progress and failures are reported on notifyItem, the folder's task when the file
        // belongs to one.
        if (extraDataLength >= 0) {
            long thumbLength = 0;
            long readThumbLength = 0;
            try {
                thumbLength = reader.readLittleEndian(8);
                if (thumbLength > 0) {
                    String thumbFilePath = FileUtils.createThumbnailPath(TheApplication.instance);
                    if (thumbFilePath != null) {
                        File thumbFile = new File(thumbFilePath);
                        if (thumbFile.createNewFile()) {
                            FileOutputStream fos = new FileOutputStream(thumbFile);
                            try {
                            // Same capped read loop as the file body below; a thumbnail length of
                            // 0 skips this block entirely.
                            int maxReadLength = thumbLength > 4096 ? 4096 : (int) thumbLength;
                            byte[] buff = new byte[maxReadLength];
                            int allowReadLength = buff.length;
                            int readed;
                            while ((readed = is.read(buff, 0, allowReadLength)) > 0) {
                                readThumbLength += readed;
                                fos.write(buff, 0, readed);
                                if (readThumbLength + allowReadLength >= thumbLength) {
                                    allowReadLength = (int) (thumbLength - readThumbLength);
                                    if (allowReadLength < 0) {
                                        break;
                                    }
                                }
                            }
                            } finally {
                                fos.close();
                            }
                            task.iconPath = thumbFile.getAbsolutePath();
                        } else {
                            // With no new thumbnail file, the thumbnail bytes are still skipped so
                            // the file body starts at the right offset.
                            reader.skip(thumbLength);
                        }
                    } else {
                        reader.skip(thumbLength);
                    }
                }
            } catch (IOException e) {
                // A full disk marks the item and drains the rest of the thumbnail plus the whole
                // file body so the next message starts at its own header; any other error is only
                // reported, and the file body is not read.
                String msg = e.getMessage();
                if (!TextUtils.isEmpty(msg) && msg.contains("No space left")) {
                    notifyItem.selected = true;
                    skipBytes(is, thumbLength - readThumbLength + extraDataLength);
                } else {
                    MessageBus.send(4, notifyItem);
                }
                return;
            }
        }
        long readLength = 0;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // The cap shrinks so the loop never reads past the body: for 10000 bytes, reads of
            // 4096 and 4096 reach 8192, the cap drops to 1808, and after 10000 the cap is 0 so the
            // next read returns 0 and the loop ends.
            int maxReadLength = extraDataLength > 4096 ? 4096 : (int) extraDataLength;
            byte[] buff = new byte[maxReadLength];
            int allowReadLength = buff.length;
            int readed;
            while ((readed = is.read(buff, 0, allowReadLength)) > 0) {
                readLength += readed;
                fos.write(buff, 0, readed);
                if (readLength + allowReadLength >= extraDataLength) {
                    allowReadLength = (int) (extraDataLength - readLength);
                    if (allowReadLength < 0) {
                        break;
                    }
                }
                // addProgress decides when a progress notice is due; only then does MessageBus get
                // one.
                if (task.addProgress(readed)) {
                    MessageBus.send(4, notifyItem);
                }
            }
            // Closed and cleared here so the finally block does not close it again.
            fos.close();
            fos = null;
            // A stream that ended early leaves fewer bytes than announced, and the EOFException
            // routes it to the cleanup below.
            if (readLength < extraDataLength) {
                throw new EOFException("readLength=" + readLength + ", extraDataLength=" + extraDataLength);
            } else {
                task.finish();
            }
        } catch (Exception e) {
            // Any failure deletes the partial file and marks notifyItem selected.
            FileUtils.deleteRecursively(file);
            notifyItem.selected = true;
            String msg = e.getMessage();
            // Only a full disk drains the unread remainder; for other errors the device is
            // reported through MessageBus instead.
            if (!TextUtils.isEmpty(msg) && msg.contains("No space left")) {
                skipBytes(is, extraDataLength - readLength);
            } else {
                MessageBus.send(15, device);
            }
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    protected final void writeExtra(OutputStream output) throws IOException {
        File file = this.file;
        final long length = file.length();
        int bufferSize = 4096;
        byte[] buff = new byte[bufferSize];
        long lastSaveTime = 0;

        // The 8-byte length is the file size only, which becomes extraDataLength on the receiver;
        // the thumbnail carries its own length next.
        output.write(StreamReader.toBytes(length, 8));
        boolean writedThumbnail = false;
        if (!TextUtils.isEmpty(thumbPath)) {
            // 有缩略图文件
            File thumbFile = new File(thumbPath);
            if (thumbFile.exists()) {
                writedThumbnail = true;
                // The thumbnail length precedes its bytes so readExtra knows how many to consume.
                output.write(StreamReader.longToBytes(thumbFile.length()));
                FileInputStream fis = new FileInputStream(thumbFile);
                try {
                int readed;
                while ((readed = fis.read(buff)) > 0) {
                    output.write(buff, 0, readed);
                }
                } finally {
                    fis.close();
                }
            }
        } else if (type == 12 && thumbnail != null) {
            // 图片预览
            writedThumbnail = true;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The bitmap is encoded as JPEG at quality 100 into memory so its length is known
            // before any byte is written.
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] buf = bos.toByteArray();
            long thumbLength = buf.length;
            output.write(StreamReader.longToBytes(thumbLength));
            InputStream is = new ByteArrayInputStream(buf);
            int readed;
            while ((readed = is.read(buff)) > 0) {
                output.write(buff, 0, readed);
            }
            is.close();
        }
        if (!writedThumbnail) {
            // 没有预览图
            output.write(StreamReader.longToBytes(0L));
        }

        FileInputStream fis = new FileInputStream(file);
        final TransProgressItem mCurrTransItem = task;
        TransProgressItem parentItem = mCurrTransItem.getParentItem();
        final TransProgressItem notifyItem = parentItem != null ? parentItem : mCurrTransItem;
        try {
        int readed;
        // Flushes after every chunk, and stamps lastSaveTime whenever a progress notice goes out.
        while((readed = fis.read(buff)) > 0) {
            output.write(buff, 0, readed);
            if (mCurrTransItem.addProgress(readed)) {
                MessageBus.send(4, notifyItem);
                lastSaveTime = SystemClock.uptimeMillis();
            }
            output.flush();
        }
        output.flush();
        } finally {
            fis.close();
        }

        // If the last progress notice was under 100 ms ago, sleeps for the time since that notice
        // before finishing: a notice 40 ms ago gives a 40 ms sleep. With no notice, lastSaveTime
        // stays 0 and the uptime is normally far above 100.
        final long curr = SystemClock.uptimeMillis();
        if (curr - lastSaveTime < 100) {
            SystemClock.sleep(curr - lastSaveTime);
        }
        mCurrTransItem.finish();
    }

    @Override
    public String toString() {
        return "FileMessage{" +
                "file=" + file +
                ", mCurrTransItem=" + task +
                ", size=" + size +
                ", name='" + fileName + '\'' +
                '}';
    }
}
