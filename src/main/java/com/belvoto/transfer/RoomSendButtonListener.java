package com.belvoto.transfer;

import android.view.View;

final class RoomSendButtonListener implements View.OnClickListener {
    final MainActivity activity;

    RoomSendButtonListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Opens the file picker with argument 5; RoomPickFilesListener passes 4.
        this.activity.openFilePicker(5);
    }
}
