/*
 * Orders ItemGroup entries by where their name appears in a fixed list of archive extensions, so
 * groups follow that list's order.
 */
package com.belvoto.transfer.utils;

import android.text.TextUtils;

import com.belvoto.transfer.model.ItemGroup;

import java.util.Comparator;

final public class FileTypeComparator implements Comparator {
  private final static String[] archiveExtensions = {
    ".zip", ".7z", ".iso", ".rar", ".jar", ".tar"
  };

  public final static int archiveTypeCount = archiveExtensions.length;
  public final static int typeCount = archiveTypeCount;

  /**
   * Gives the list index on an exact match, for example 0 for ".zip" and 3 for ".rar". Anything
   * else gets archiveTypeCount (6), which places unknown names after all known ones.
   */
  public static int getExtensionRank(String ext) {
    for (int i = 0; i < archiveTypeCount; i++) {
      if (TextUtils.equals(archiveExtensions[i], ext))
        return i;
    }

    return archiveTypeCount;
  }

  @Override
  public int compare(Object o1, Object o2) {
    final int i = getExtensionRank((((ItemGroup) o1).name));
    final int j = getExtensionRank((((ItemGroup) o2).name));
    // Both ranks lie between 0 and 6, so subtracting them cannot overflow.
    return i - j;
  }
}
