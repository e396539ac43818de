/*
 * Orders item groups by name, ignoring case; LoadAudioTask uses it to sort its audio folders
 * before showing them.
 */
package com.belvoto.filemanager.fragment;

import com.belvoto.transfer.model.ItemGroup;

import java.util.Comparator;

final class GroupNameComparator implements Comparator<ItemGroup> {
  private final LoadAudioTask task;

  GroupNameComparator(LoadAudioTask task) {
    this.task = task;
  }

  @Override
  public int compare(ItemGroup lhs, ItemGroup rhs) {
    return lhs.name.compareToIgnoreCase(rhs.name);
  }
}
