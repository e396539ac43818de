package com.belvoto.transfer.utils.filemanager;

import android.content.Context;

import java.io.File;

/**
 * One entry of an `ls -l` listing, as FileListParser read it.
 */
public class ShellFileEntry extends FileItem {
    private static final long serialVersionUID = 1L;

    /**
     * The type letter of the mode: '-' file, 'd' folder, 'l' link, 'c', 'b', 'p', 's'.
     */
    public final char type;
    private final long size;
    private final long lastModified;

    public ShellFileEntry(Context context, String parentPath, String name, char type, long size, long lastModified) {
        super(context, new File(parentPath, name).getPath());
        this.type = type;
        this.size = size;
        this.lastModified = lastModified;
    }

    @Override
    public String getName() {
        return new File(path).getName();
    }

    @Override
    public boolean isDirectory() {
        // A link is a folder when what it points to is one.
        return type == 'd' || (type == 'l' && super.isDirectory());
    }

    @Override
    public boolean isFile() {
        return type == '-' || (type == 'l' && super.isFile());
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }
}
