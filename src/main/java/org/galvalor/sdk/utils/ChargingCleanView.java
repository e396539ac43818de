/*
 * Shows a charging-screen overlay that plays a cleaning icon animation over a dim background and
 * removes itself when the animation finishes or back is pressed. Finishing first posts a bus event
 * through the battery locker, then dismisses. Dismissal cancels any running animator, detaches the
 * view from its parent and clears the visible flag.
 */
package org.galvalor.sdk.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.galvalor.sdk.ResourceIds;
import org.galvalor.sdk.animation.CleanIconAnimationLayout;
import org.galvalor.sdk.batterylocker.core.BatteryLocker;
import org.uma.event.BusEvent;

public class ChargingCleanView extends FrameLayout implements CleanIconAnimationLayout.CallBack {

    public Context context;
    private FrameLayout cleanContainer;
    public CleanIconAnimationLayout cleanLayout;
    /**
     * Cleared by dismiss.
     */
    public boolean visible;

    public ChargingCleanView(Context context) {
        this(context, null);
    }

    public ChargingCleanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setBackgroundColor(this.context.getResources().getColor(ResourceIds.Color.charginglocker_20_black));
        LayoutParams ll = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ll.gravity = Gravity.CENTER;

        // Inflated without a parent, so the centered wrap-content params built above decide its
        // layout.
        cleanContainer = (FrameLayout) LayoutInflater.from(this.context).inflate(
                ResourceIds.Layout.charginglocker_anim_clean_layout, null);
        cleanLayout = (CleanIconAnimationLayout) cleanContainer.findViewById(ResourceIds.Id.clean_layout);
        cleanLayout.setCallBack(this);

        // Focusable in touch mode so the container can receive the back key.
        cleanContainer.setFocusableInTouchMode(true);
        cleanContainer.setOnKeyListener(new OnKeyListener() {
            // Returns false so the key keeps propagating; dismiss runs for every BACK event, both
            // down and up.
            @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.d("ChargingCleanView", ": back");
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                }
                return false;
            }
        });

        addView(cleanContainer, ll);
    }

    @Override public void onCleanFinished() {
        // Event code 3000031 is posted with an empty payload before the view goes away.
        BatteryLocker.getInstance(context.getApplicationContext()).eventBus
                .post(new BusEvent(3000031, ""));
        dismiss();
    }

    final public void dismiss() {
        // The animator is null-checked because it may not exist yet.
        if (cleanLayout.animator != null) {
            cleanLayout.animator.cancel();
        }
        // Removal goes through the parent, so repeated calls after the first one leave nothing
        // more to detach.
        ViewUtils.removeFromParent(ChargingCleanView.this);
        visible = false;
    }
}
