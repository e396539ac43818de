/*
 * Orders FileItem objects with folders ahead of files; within each kind, items compare by name
 * ignoring case.
 */
package com.belvoto.filemanager.comparator;

import com.belvoto.transfer.utils.filemanager.FileItem;

import java.util.Comparator;

/**
 * 文件夹置顶，名称排序忽略大小写
 */
public final class FolderFirstNameIgnoreCaseComparator implements Comparator {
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
            // compareToIgnoreCase puts "apple" before "Banana", an order a case-sensitive
            // comparison would reverse because uppercase letters have lower char codes.
            return file1.getName().compareToIgnoreCase(file2.getName());
        } else if (!f1IsFolder && f2IsFolder)
        {
            return 1;
        } else
        {
            return 0;
        }
    }
}
