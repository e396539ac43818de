/*
 * Settings screen with a single switch for the lock-screen feature. The switch starts on only when
 * the feature is enabled in LockerPrefs and LockerUtils reports support. Flipping it writes
 * through LockScreenSettings, with a toast when it is turned on. The back icon and start() handle
 * leaving and opening the screen.
 */
package com.belvoto.transfer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.belvoto.R;
import com.belvoto.transfer.utils.ToastUtil;
import com.belvoto.transfer.widget.GradientLineDrawable;
import com.belvoto.transfer.widget.Switcher;

import common.util.Throttle;

import org.galvalor.sdk.batterylocker.main.LockerPrefs;
import org.galvalor.sdk.settings.LockScreenSettings;
import org.galvalor.sdk.utils.LockerUtils;

public class SettingActivity extends BaseActivity implements View.OnClickListener, Switcher.OnSwitcherChangedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_setting);

        findViewById(R.id.vRootLayout).setBackgroundDrawable(GradientLineDrawable.getInstance());

        findViewById(R.id.ivBack).setOnClickListener(this);
        Switcher lockerSwitcher = (Switcher) findViewById(R.id.switcher_locker);
        LockScreenSettings lockScreenSettings = LockScreenSettings.getInstance(appContext);
        // Both checks must pass, so the switch shows off on a device where the feature is
        // unsupported even if it is enabled.
        boolean lockerEnabled = LockerPrefs.getInstance(lockScreenSettings.context).isEnabled()
                && LockerUtils.isSupported(lockScreenSettings.context);
        lockerSwitcher.setOn(lockerEnabled);
        lockerSwitcher.setOnSwitcherChangedListener(this);
    }

    @Override
    public void onSwitched(View v, boolean isOn) {
        switch (v.getId()) {
            case R.id.switcher_locker:
                LockScreenSettings.getInstance(appContext).setEnabled(isOn);
                if (isOn) {
                    // Only turning the feature on shows a toast; turning it off is silent.
                    ToastUtil.showToast(appContext, R.string.smart_locker_has_opened);
                }
                break;
        }
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, SettingActivity.class);
        // FLAG_ACTIVITY_SINGLE_TOP avoids stacking a second copy when this screen is already on
        // top.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Clicks are dropped while Throttle.allow() returns false.
        if (!Throttle.allow()) {
            return;
        }

        switch (v.getId()) {
            case R.id.ivBack:
                // Routes through onBackPressed so the icon acts like the system back key.
                onBackPressed();
                break;
        }
    }
}
