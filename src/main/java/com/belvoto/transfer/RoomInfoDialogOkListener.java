/*
 * Click listener for the info dialog's confirm button that leaves the dismissal to the activity's
 * dismissInfoDialog.
 */
package com.belvoto.transfer;

import android.view.View;

final class RoomInfoDialogOkListener implements View.OnClickListener {
    final MainActivity activity;

    RoomInfoDialogOkListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.activity.dismissInfoDialog();
    }
}
