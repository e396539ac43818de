/*
 * Shows a settings overlay with cancel and close actions on a semi-transparent black background.
 * Cancel and the back key only dismiss the overlay. Close turns off LockScreenSettings, dismisses
 * the overlay, notifies LockerNotifier with code 64 and dismisses the locker activity.
 */
package org.galvalor.sdk.fragment.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.galvalor.sdk.ResourceIds;
import org.galvalor.sdk.activity.DismissActivity;
import org.galvalor.sdk.callback.LockerNotifier;
import org.galvalor.sdk.settings.LockScreenSettings;
import org.galvalor.sdk.utils.ViewUtils;

public class SwitchSettingView extends FrameLayout implements View.OnClickListener {
    private Context context;
    private View contentView;
    private TextView cancelView;
    private TextView closeView;

    public SwitchSettingView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        setBackgroundColor(this.context.getResources().getColor(ResourceIds.Color.charginglocker_50_black));
        this.contentView = View.inflate(this.context, ResourceIds.Layout.dialog_setting_switch, this);
        // View.inflate with this as root returns this view itself, so focusability and the key
        // listener apply to the whole overlay.
        this.contentView.setFocusableInTouchMode(true);
        this.contentView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public final boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Back key closes the dialog.
                if (keyEvent.getKeyCode() == 4) {
                    ViewUtils.dismissView(SwitchSettingView.this);
                }
                // Returning false leaves the key unconsumed; since the action is not checked, both
                // the press and the release of the back key call dismissView.
                return false;
            }
        });
        this.cancelView = (TextView) findViewById(ResourceIds.Id.setting_cancel);
        this.closeView = (TextView) findViewById(ResourceIds.Id.setting_close);
        this.cancelView.setOnClickListener(this);
        this.closeView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == ResourceIds.Id.setting_cancel) {
            ViewUtils.dismissView(this);
        } else if (id == ResourceIds.Id.setting_close) {
            // The setting is disabled before the overlay is dismissed, then the notifier and the
            // activity dismissal follow.
            LockScreenSettings.getInstance(this.context).setEnabled(false);
            ViewUtils.dismissView(this);
            LockerNotifier.notify(getContext().getApplicationContext(), 64);
            DismissActivity.dismiss();
        }
    }
}
