/*
 * Orders FileItem objects with folders ahead of files, and within each kind by last-modified time
 * with the newest first.
 */
package com.belvoto.filemanager.comparator;

import com.belvoto.transfer.utils.filemanager.FileItem;

import java.util.Comparator;

/**
 * 排序:文件夹置顶、按修改时间倒序
 */
public final class FolderFirstReverseTimeComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2)
    {
        FileItem file1 = (FileItem) o1;
        FileItem file2 = (FileItem) o2;

        boolean f1IsFolder = file1.isDirectory();
        boolean f2IsFolder = file2.isDirectory();

        if (f1IsFolder && !f2IsFolder)
        {
            return -1;
        } else if ((f1IsFolder && f2IsFolder) || (!f1IsFolder && !f2IsFolder))
        {
            // The operands are swapped: with file1 at 1000 and file2 at 2000 this returns a
            // positive value, so the newer file2 sorts ahead.
            return Long.valueOf(file2.getLastModified()).compareTo(file1.getLastModified());
        } else if (!f1IsFolder && f2IsFolder)
        {
            return 1;
        } else
        {
            return 0;
        }
    }
}
