/*
 * On the first finger-down while the activity's popup tip is visible, it asks the activity to
 * dismiss the tip. Returning false lets the touch reach the view's normal handling.
 */
package com.belvoto.transfer;

import android.view.MotionEvent;
import android.view.View;

final class RoomPopupTipTouchListener implements View.OnTouchListener {
    final MainActivity activity;

    RoomPopupTipTouchListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && this.activity.popupTip.getVisibility() == View.VISIBLE) {
            this.activity.dismissPopupTip();
        }
        return false;
    }
}
