/*
 * Orders FileItem objects by last-modified timestamp alone, newest first, with no folder grouping
 * and no tie-breaker for equal times.
 */
package com.belvoto.filemanager.comparator;

import com.belvoto.transfer.utils.filemanager.FileItem;

import java.util.Comparator;

/**
 * 按时间戳倒序
 */
public final class ReverseTimeComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2)
    {
        FileItem file1 = (FileItem) o1;
        FileItem file2 = (FileItem) o2;

        // The swapped operands put the newest timestamp first.
        return Long.valueOf(file2.getLastModified()).compareTo(file1.getLastModified());
    }
}
