/*
 * Orders ItemGroup objects by where their name sits in a fixed suffix list, and places names not
 * in the list after all listed ones.
 */
package com.belvoto.transfer.utils;

import android.text.TextUtils;

import com.belvoto.transfer.model.ItemGroup;

import java.util.Comparator;

public final class FileTypeComparator2 implements Comparator {

    private final static String[] SUFFIXES = new String[]{
    		".txt", ".pdf", ".mobi", ".azw3", ".epub",".doc",".docx",".xls",".xlsx",".ppt",".pptx"
    };

    /**
     * Must equal SUFFIXES.length, because indexOfSuffix loops up to this bound and indexes the
     * array with it.
     */
    public static final int SUFFIX_COUNT = 11;

    public static final int TYPE_COUNT = 11;

    @Override
    public final int compare(Object lhs, Object rhs) {
        ItemGroup group1 = (ItemGroup) lhs;
        ItemGroup group2 = (ItemGroup) rhs;
        // The whole name must equal a suffix exactly: ".pdf" (index 1) against ".epub" (index 4)
        // gives 1 - 4 = -3, so ".pdf" sorts first.
        int index1 = indexOfSuffix(group1.name);
        int index2 = indexOfSuffix(group2.name);
        return index1 - index2;
    }

    public static int indexOfSuffix(String name) {
        for (int i = 0; i < SUFFIX_COUNT; i++) {
            if (TextUtils.equals(SUFFIXES[i], name)) {
                return i;
            }
        }
        // Unmatched names, including null, get 11, one past the last suffix index, so they all tie
        // at the end.
        return SUFFIX_COUNT;
    }
}
