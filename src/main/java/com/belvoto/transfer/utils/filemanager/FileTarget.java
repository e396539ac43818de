package com.belvoto.transfer.utils.filemanager;

import android.content.Context;

import java.io.File;

/**
 * A FileItem for a path on the file system.
 */
public class FileTarget extends FileItem {
    private static final long serialVersionUID = 1L;

    public FileTarget(Context context, String path) {
        super(context, new File(path).getPath());
    }

    public FileTarget(Context context, File file) {
        super(context, file.getPath());
    }

    public FileTarget(Context context, FileItem parent, String childName) {
        super(context, new File(parent.path, childName).getPath());
    }
}
