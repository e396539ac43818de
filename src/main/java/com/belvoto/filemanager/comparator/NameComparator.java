/*
 * Orders FileItem objects by name alone, ignoring case, with folders and files mixed together.
 */
package com.belvoto.filemanager.comparator;

import com.belvoto.transfer.utils.filemanager.FileItem;

import java.util.Comparator;

/**
 * 按名称排序
 */
public final class NameComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2)
    {
        FileItem file1 = (FileItem) o1;
        FileItem file2 = (FileItem) o2;
        String name1 = file1.getName();
        String name2 = file2.getName();

        // There is no tie-breaker, so "Readme" and "README" compare as equal.
        return name1.compareToIgnoreCase(name2);
    }
}
