package com.belvoto.transfer.utils.filemanager;

/**
 * Decides which entries FileItem.listFiles keeps.
 */
public interface FileFilter {
    boolean accept(FileItem item);
}
