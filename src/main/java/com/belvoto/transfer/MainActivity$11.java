package com.belvoto.transfer;

import android.view.View;

final class MainActivity$11 implements View.OnClickListener {
    final MainActivity activity;

    MainActivity$11(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Opens the file picker with argument 5; MainActivity$8 passes 4.
        this.activity.openFilePicker(5);
    }
}
