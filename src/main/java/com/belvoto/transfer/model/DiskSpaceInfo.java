/*
 * Snapshot of one storage volume's space, with used space derived from the other two values and
 * all three sizes formatted once, in the constructor.
 */
package com.belvoto.transfer.model;

import com.belvoto.transfer.utils.CommonUtils;

import java.io.Serializable;

public final class DiskSpaceInfo implements Serializable {
    /**
     * Set from the constructor argument, so this initial 0 is always overwritten.
     */
    public int type = 0;
    public long totalSize;
    public long usedSize;
    public long availSize;
    public String totalSizeStr;
    public String usedSizeStr;
    public String availSizeStr;
    public String path;

    /**
     * Used space is total minus available: total 64000 with available 16000 gives used 48000. The
     * text fields are filled only here, so they are not refreshed if the numbers are changed
     * later.
     */
    public DiskSpaceInfo(String path, int type, long totalSize, long avialSize) {
        this.path = path;
        this.type = type;
        this.totalSize = totalSize;
        this.availSize = avialSize;
        this.usedSize = totalSize - avialSize;
        this.totalSizeStr = CommonUtils.formatFileSize(totalSize);
        this.availSizeStr = CommonUtils.formatFileSize(avialSize);
        this.usedSizeStr = CommonUtils.formatFileSize(this.usedSize);
    }

    @Override
    public String toString() {
        return "DiskSpaceInfo{" +
                "type=" + type +
                ", totalSize=" + totalSize +
                ", usedSize=" + usedSize +
                ", availSize=" + availSize +
                ", totalSizeStr='" + totalSizeStr + '\'' +
                ", usedSizeStr='" + usedSizeStr + '\'' +
                ", availSizeStr='" + availSizeStr + '\'' +
                ", path='" + path + '\'' +
                '}';
    }
}
