/*
 * Describes one video by name, size, bucket, date, duration, cover image path and record id, for
 * listing and transfer.
 */
package com.belvoto.transfer.model;

import java.io.File;

/**
 * Item of video file
 */
public final class Video extends BaseItem {
    public String name;
    public String sizeStr;
    public long size;
    public String bucketName;
    public String dateStr;
    public long date;
    /**
     * Held as text, not as a number.
     */
    public String duration;
    public String coverPath;
    public long recordId;

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public File getFile() {
        // A new File is created from the inherited path on every call.
        return new File(this.path);
    }

    @Override
    public final long getSize() {
        return size;
    }

    @Override
    public final int getType() {
        // Type 11 selects the movie icon and the play action in TransProgressItem.getActionRes.
        return 11;
    }

    @Override
    public String toString() {
        return "Video{" +
                "name='" + name + '\'' +
                ", path='" + path + '\'' +
                ", sizeStr='" + sizeStr + '\'' +
                ", size=" + size +
                ", bucketName='" + bucketName + '\'' +
                ", dateStr='" + dateStr + '\'' +
                ", date=" + date +
                ", duration='" + duration + '\'' +
                ", _id=" + recordId +
                ", coverPath='" + coverPath + '\'' +
                '}';
    }
}
