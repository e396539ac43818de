/*
 * Describes one picture with its title, bucket, id, date and size, plus a File that is created
 * lazily from path.
 */
package com.belvoto.transfer.model;

import java.io.File;
import java.util.Date;

/**
 * Item of picture file
 */
public final class Picture extends BaseItem {
    public String title;
    public String bucketName;
    public long id;
    public Date date;
    public String dateStr;
    public long size;
    public String sizeStr;

    private File file;

    @Override
    public final String getName() {
        return title;
    }

    @Override
    public File getFile() {
        // The File is built on the first call and reused afterwards, so a later change to path is
        // not picked up by getFile.
        if (this.file == null) {
            this.file = new File(this.path);
        }
        return this.file;
    }

    @Override
    public final long getSize() {
        return size;
    }

    @Override
    public final int getType() {
        // Type 12 is mapped by TransProgressItem.getActionRes to the file icon and the view
        // action.
        return 12;
    }

    @Override
    public String toString() {
        return "Picture{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", bucketName='" + bucketName + '\'' +
                ", date=" + date +
                ", dateStr='" + dateStr + '\'' +
                ", size=" + size +
                ", sizeStr='" + sizeStr + '\'' +
                ", path='" + path + '\'' +
                ", file=" + file +
                '}';
    }
}
