/*
 * Orders FileItem objects with files ahead of folders, the reverse of the folder-first
 * comparators, and within each kind by last-modified time, oldest first.
 */
package com.belvoto.filemanager.comparator;

import com.belvoto.transfer.utils.filemanager.FileItem;

import java.util.Comparator;

/**
 * 排序:文件夹置后、按修改时间排序
 */
public final class FolderLastTimeComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2)
    {
        FileItem file1 = (FileItem) o1;
        FileItem file2 = (FileItem) o2;

        boolean f1IsFolder = file1.isDirectory();
        boolean f2IsFolder = file2.isDirectory();

        if (f1IsFolder && !f2IsFolder)
        {
            return 1;
        } else if ((f1IsFolder && f2IsFolder) || (!f1IsFolder && !f2IsFolder))
        {
            // The order is ascending: file1 at 1000 against file2 at 2000 gives a negative result,
            // so the older file1 comes first.
            return Long.valueOf(file1.getLastModified()).compareTo(file2.getLastModified());
        } else if (!f1IsFolder && f2IsFolder)
        {
            return -1;
        } else
        {
            return 0;
        }
    }
}
