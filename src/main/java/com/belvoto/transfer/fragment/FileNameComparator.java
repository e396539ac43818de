package com.belvoto.transfer.fragment;

import com.belvoto.transfer.model.FileItem;

import java.util.Comparator;

// Folders first, then by name ignoring case
final class FileNameComparator
  implements Comparator<FileItem>
{
  final PickFileListFragment.FileListLoader loader;

  FileNameComparator(PickFileListFragment.FileListLoader paramFileListLoader)
  {
    this.loader = paramFileListLoader;
  }

  @Override
  public final int compare(FileItem paramFileItem1, FileItem paramFileItem2)
  {
    return paramFileItem1.directory == paramFileItem2.directory ? paramFileItem1.name.compareToIgnoreCase(paramFileItem2.name) : paramFileItem1.directory ? -1 : 1;
  }
}
