package com.belvoto.transfer.utils;

import com.belvoto.transfer.model.FileItem;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Wraps each selected FileInfo as a FileItem and makes them the peers list, off the calling
 * thread.
 */
public final class SelectedFilesPeersThread extends Thread {
    final DeviceRoomManager manager;
    final Collection selectedFileItems;

    public SelectedFilesPeersThread(DeviceRoomManager manager, Collection selectedFileItems) {
        this.manager = manager;
        this.selectedFileItems = selectedFileItems;
    }

    @Override
    public final void run() {
        ArrayList localArrayList = new ArrayList();
        for (com.belvoto.transfer.utils.filemanager.FileItem fileInfo : (Collection<com.belvoto.transfer.utils.filemanager.FileItem>) this.selectedFileItems) {
            localArrayList.add(new FileItem(fileInfo));
        }
        this.manager.setPeers(localArrayList);
    }
}
