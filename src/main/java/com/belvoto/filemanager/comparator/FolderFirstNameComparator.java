/*
 * Orders FileItem objects with folders ahead of files. Two folders compare by name and two files
 * by full path, both with case-sensitive String.compareTo, so "B" sorts before "a".
 */
package com.belvoto.filemanager.comparator;

import com.belvoto.transfer.utils.filemanager.FileItem;

import java.util.Comparator;

/**
 * 在文件夹置顶情况下，按名称排序
 */
public final class FolderFirstNameComparator implements Comparator {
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
        } else if (f1IsFolder && f2IsFolder)
        {
            return file1.getName().compareTo(file2.getName());
        } else if (!f1IsFolder && f2IsFolder)
        {
            return 1;
        } else
        {
            // Files compare by getPath rather than getName, so the parent path decides the order
            // before the file name does.
            return file1.getPath().compareTo(file2.getPath());
        }
    }
}
