/*
 * Describes one audio track by title, size, bucket, artist, album, MIME type and path, for listing
 * and transfer.
 */
package com.belvoto.transfer.model;

import java.io.File;

public final class Song extends BaseItem {
    public String title;
    public long size;
    public String sizeStr;
    public String bucketName;
    public String artistName;
    public String albumName;
    public String mimeType;
    public String dateAdded;
    public long songId;

    @Override
    public final String getName() {
        return title;
    }

    @Override
    public File getFile() {
        // No caching: a new File is made from path on every call.
        return new File(this.path);
    }

    @Override
    public final long getSize() {
        return size;
    }

    @Override
    public final int getType() {
        // Type 13 selects the music icon and the play action in TransProgressItem.getActionRes.
        return 13;
    }

    @Override
    public String toString() {
        return "Song{" +
                "title='" + title + '\'' +
                ", path='" + path + '\'' +
                ", size=" + size +
                ", sizeStr='" + sizeStr + '\'' +
                ", bucketName='" + bucketName + '\'' +
                '}';
    }
}
