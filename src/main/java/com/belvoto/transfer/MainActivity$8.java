package com.belvoto.transfer;

import android.view.View;

/**
 * Opens the file picker with argument 4; MainActivity$11 passes 5.
 */
final class MainActivity$8 implements View.OnClickListener {
    final MainActivity activity;

    MainActivity$8(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.activity.openFilePicker(4);
    }
}
