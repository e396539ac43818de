/*
 * Orders pictures by their date field, largest first; VideoLoadTask sorts the pictures inside each
 * date group with it.
 */
package com.belvoto.filemanager.fragment;

import com.belvoto.transfer.model.Picture;

import java.util.Comparator;

final class PictureDateComparator implements Comparator<Picture> {
  private final VideoLoadTask task;

  PictureDateComparator(VideoLoadTask task) {
    this.task = task;
  }

  @Override
  public int compare(Picture lhs, Picture rhs) {
    return rhs.date.compareTo(lhs.date);
  }
}
