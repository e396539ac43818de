package com.belvoto.transfer;

import android.view.View;

/**
 * Opens the file picker with argument 4; RoomSendButtonListener passes 5.
 */
final class RoomPickFilesListener implements View.OnClickListener {
    final MainActivity activity;

    RoomPickFilesListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.activity.openFilePicker(4);
    }
}
