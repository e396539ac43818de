/*
 * Once the dialog it is attached to is dismissed, it passes the activity's pendingDialog, read at
 * dismiss time, to DialogHelper.clearDialogListeners.
 */
package com.belvoto.transfer;

import android.content.DialogInterface;

import com.belvoto.transfer.utils.DialogHelper;

final class RoomNothingPickedDismissListener implements DialogInterface.OnDismissListener {
    final MainActivity activity;

    RoomNothingPickedDismissListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        DialogHelper.clearDialogListeners(this.activity.pendingDialog);
    }
}
