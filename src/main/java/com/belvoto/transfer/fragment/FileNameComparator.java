/*
 * Orders file list entries: directories come before files, and entries of the same kind are
 * ordered by name with case ignored.
 */
package com.belvoto.transfer.fragment;

import com.belvoto.transfer.model.FileItem;

import java.util.Comparator;

// Folders first, then by name ignoring case
final class FileNameComparator
  implements Comparator<FileItem>
{
  final PickFileListFragment.FileListLoader loader;

  FileNameComparator(PickFileListFragment.FileListLoader loader)
  {
    this.loader = loader;
  }

  @Override
  public final int compare(FileItem first, FileItem second)
  {
    // Example: the folder "zeta" sorts before the file "Alpha", and the files "b" and "A" sort as
    // "A", "b".
    return first.directory == second.directory ? first.name.compareToIgnoreCase(second.name) : first.directory ? -1 : 1;
  }
}
