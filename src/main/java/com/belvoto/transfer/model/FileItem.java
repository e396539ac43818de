/*
 * Wraps a file system path as a selectable item. setPath reads the disk once to fix whether the
 * path is a directory, its size and its size text, so these values reflect the state at that
 * moment.
 */
package com.belvoto.transfer.model;

import com.belvoto.transfer.utils.CommonUtils;

import java.io.File;

public final class FileItem extends BaseItem {
    public String name;
    private long size;
    public int type = 16;
    public boolean directory;
    public String sizeStr;

    public FileItem() {
    }

    /**
     * Copies the name and path from the file-manager item; the size and directory flag come from
     * the disk, not from that item.
     */
    public FileItem(com.belvoto.transfer.utils.filemanager.FileItem item) {
        this.name = item.getName();
        setPath(item.path);
    }

    public FileItem(File f) {
        this.name = f.getName();
        setPath(f.getAbsolutePath());
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final long getSize() {
        return size;
    }

    public final void setPath(String path) {
        this.path = path;
        File f = new File(path);
        this.directory = f.isDirectory();
        // Directories get size 0. A path that does not exist is not a directory, and File.length
        // also gives 0 for it.
        this.size = this.directory ? 0 : f.length();
        this.sizeStr = CommonUtils.formatFileSize(this.size);
    }

    @Override
    public File getFile() {
        return new File(this.path);
    }

    @Override
    public int getType() {
        return this.type;
    }

    @Override
    public String toString() {
        return "FileItem{" +
                "name='" + name + '\'' +
                ", path='" + path + '\'' +
                ", isDirectory=" + directory +
                ", size=" + size +
                ", sizeStr='" + sizeStr + '\'' +
                '}';
    }
}
