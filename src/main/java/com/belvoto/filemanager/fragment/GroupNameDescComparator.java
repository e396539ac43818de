/*
 * Orders item groups by name in reverse, case-sensitive order; VideoLoadTask sorts its date-named
 * groups with it.
 */
package com.belvoto.filemanager.fragment;

import com.belvoto.transfer.model.ItemGroup;

import java.util.Comparator;

final class GroupNameDescComparator implements Comparator<ItemGroup> {
  private final VideoLoadTask task;

  GroupNameDescComparator(VideoLoadTask task) {
    this.task = task;
  }

  @Override
  public int compare(ItemGroup lhs, ItemGroup rhs) {
    return rhs.name.compareTo(lhs.name);
  }
}
