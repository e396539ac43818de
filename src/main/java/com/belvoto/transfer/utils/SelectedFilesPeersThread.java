/*
 * Turns the file-manager selection into model FileItems on its own thread and makes them the
 * manager's peers, replacing any earlier items. Nothing is sent until scanAndSendApps runs.
 */
package com.belvoto.transfer.utils;

import com.belvoto.transfer.model.FileItem;

import java.util.ArrayList;
import java.util.Collection;

public final class SelectedFilesPeersThread extends Thread {
    final DeviceRoomManager manager;
    final Collection<com.belvoto.transfer.utils.filemanager.FileItem> selectedFileItems;

    public SelectedFilesPeersThread(DeviceRoomManager manager, Collection<com.belvoto.transfer.utils.filemanager.FileItem> selectedFileItems) {
        this.manager = manager;
        this.selectedFileItems = selectedFileItems;
    }

    @Override
    public final void run() {
        ArrayList<FileItem> items = new ArrayList<FileItem>();
        for (com.belvoto.transfer.utils.filemanager.FileItem fileInfo : this.selectedFileItems) {
            items.add(new FileItem(fileInfo));
        }
        this.manager.setPeers(items);
    }
}
