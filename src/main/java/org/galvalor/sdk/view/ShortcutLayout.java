/*
 * A quick-settings panel view that inflates nine tiles and a brightness slider, reads device state
 * through the shared SwitchManager singleton and writes changes back on taps. A tap flips the
 * matching setting and updates its tile only when the manager reports success. A long press opens
 * the matching system settings screen and finishes the host Activity when that screen opened.
 * While the view is attached, a StateListener keeps the Wi‑Fi, hotspot and mobile-data tiles in
 * step with outside changes. Touches the tiles leave unhandled fade the panel out and then set it
 * GONE, while ShowListener does the reverse when a fade-in starts.
 */
package org.galvalor.sdk.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belvoto.R;
import com.taldario.core.tools.switches.SwitchManager;
import com.taldario.battery.view.ShortcutView;

import org.galvalor.sdk.callback.LockerNotifier;
import org.galvalor.sdk.utils.AppLauncher;

/**
 *
 * @Description: 快捷开关窗口
 */
public class ShortcutLayout extends FrameLayout implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Shared singleton from SwitchManager.getInstance; most reads and writes of device state go
     * through it, and its minBrightness offsets the slider.
     */
    private SwitchManager settingsManager;

    /**
     * Created on the first fadeOut and reused, so repeated calls share one animation and one end
     * listener.
     */
    private ObjectAnimator hideAnimator;

    private ShortcutView mobileDataView;
    private ShortcutView vibrateView;
    private ShortcutView wifiView;
    private ShortcutView hotspotView;
    private ShortcutView gpsView;
    private ShortcutView bluetoothView;
    private ShortcutView lockScreenView;
    private ShortcutView calculatorView;
    private ShortcutView ringtoneView;
    private TextView brightnessText;
    private SeekBar brightnessSeekBar;
    private Vibrator mVibrator;
    

    /**
     * Callbacks from SwitchManager while attached; each one sets only its own tile, from the
     * reported value or from a fresh read.
     */
    private SwitchManager.StateListener stateListener = new SwitchManager.StateListener() {
        @Override
        public void onWifiConnected(String ssid) {
            // A connection also marks Wi‑Fi as on and replaces the tile label with the network
            // name; the generic label comes back only through the click handlers.
            wifiView.setSwitcherState(true);
            wifiView.setSwitcherLabel(ssid);
        }

        @Override
        public void onWifiStateChanged() {
            boolean wifiEnabled = settingsManager.isWifiEnabled();
            wifiView.setSwitcherState(wifiEnabled);
        }

        @Override
        public void onHotspotStateChanged() {
            boolean hotspotEnabled = settingsManager.isHotspotEnabled();
            hotspotView.setSwitcherState(hotspotEnabled);
        }

        @Override
        public void onMobileDataStateChanged() {
            boolean enable = settingsManager.isMobileDataEnabled(getContext());
            mobileDataView.setSwitcherState(enable);
        }
    };

    public ShortcutLayout(Context context) {
        this(context, null);
    }

    public ShortcutLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the layout into this frame before looking up children, so every findViewById below
     * searches the inflated tree; a layout missing any of these ids leaves a null field and the
     * listener setup throws.
     */
    public ShortcutLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        settingsManager = SwitchManager.getInstance(context);
        inflate(context, R.layout.charginglocker_sl_shortcut_activity, this);
        mobileDataView = (ShortcutView) findViewById(R.id.shortcut_mobile_data_view);
        wifiView = (ShortcutView) findViewById(R.id.shortcut_wifi_view);
        hotspotView = (ShortcutView) findViewById(R.id.shortcut_hotspot_view);
        gpsView = (ShortcutView) findViewById(R.id.shortcut_gps_view);
        bluetoothView = (ShortcutView) findViewById(R.id.shortcut_bluetooth_view);
        vibrateView = (ShortcutView) findViewById(R.id.shortcut_vibrate_view);
        lockScreenView = (ShortcutView) findViewById(R.id.shortcut_lock_screen_view);
        calculatorView = (ShortcutView) findViewById(R.id.shortcut_calculator_view);
        ringtoneView = (ShortcutView) findViewById(R.id.shortcut_ringtone_view);
        brightnessText = (TextView) findViewById(R.id.shortcut_brightness_text);
        brightnessSeekBar = (SeekBar) findViewById(R.id.shortcut_brightness_adjust_seek_bar);

        // This class handles clicks and long clicks for all nine tiles itself and tells them apart
        // by view id.
        mobileDataView.setOnClickListener(this);
        wifiView.setOnClickListener(this);
        hotspotView.setOnClickListener(this);
        gpsView.setOnClickListener(this);
        bluetoothView.setOnClickListener(this);
        vibrateView.setOnClickListener(this);
        lockScreenView.setOnClickListener(this);
        calculatorView.setOnClickListener(this);
        ringtoneView.setOnClickListener(this);
        

        mobileDataView.setOnLongClickListener(this);
        wifiView.setOnLongClickListener(this);
        hotspotView.setOnLongClickListener(this);
        gpsView.setOnLongClickListener(this);
        bluetoothView.setOnLongClickListener(this);
        vibrateView.setOnLongClickListener(this);
        lockScreenView.setOnLongClickListener(this);
        calculatorView.setOnLongClickListener(this);
        ringtoneView.setOnLongClickListener(this);


        // The bar counts from zero, so a progress of p stands for brightness p + minBrightness in
        // the handlers below.
        brightnessSeekBar.setMax(settingsManager.getMaxBrightness());
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags write settings; the setProgress call in refreshSwitchStates also
                // fires this callback and is skipped here.
                if (fromUser) {
                    brightnessText.setVisibility(VISIBLE);
                    brightnessText.setAlpha(1f);
                    try {
                        Context layoutContext = getContext();
                        Window hostWindow = getHostWindow();
                        // 切换为手动亮度模式
                        Settings.System.putInt(layoutContext.getContentResolver(), "screen_brightness_mode", 0);
                        settingsManager.setWindowBrightness(hostWindow, settingsManager.getBrightness());
                        Window window = getHostWindow();
                        if (window != null) {
                            settingsManager.setWindowBrightness(window, progress + settingsManager.minBrightness);
                        }
                        // Percent of the bar's range, truncated: with a max of 200 and progress 50
                        // it is (50 / 200) * 100 = 25.
                        int percent = (int) ((progress / (float) settingsManager.getMaxBrightness()) * 100f);
                        brightnessText.setText(getContext().getString(R.string.charginglocker_tool_brightness, percent));
                    } catch (Exception e) {
                        Log.e("ShortcutDialog", "onProgressChanged: 【请确认是否有 android.permission.WRITE_SETTINGS 权限】", e);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Restores full opacity in case the fade from the previous release is still
                // running.
                brightnessText.setAlpha(1f);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Fades the percentage out over one second while the stored value is written.
                brightnessText.animate().alpha(0).setDuration(1000).start();
                try {
                    SwitchManager manager = settingsManager;
                    Context seekBarContext = seekBar.getContext();
                    // Stores the system brightness clamped to [minBrightness, maxBrightness]: with
                    // min 10, max 255 and progress 250, the sum 260 is stored as 255.
                    int brightness = seekBar.getProgress() + manager.minBrightness;
                    if (brightness < manager.minBrightness) {
                        brightness = manager.minBrightness;
                    }
                    int clamped = brightness > manager.maxBrightness ? manager.maxBrightness : brightness;
                    Settings.System.putInt(seekBarContext.getApplicationContext().getContentResolver(),
                            "screen_brightness", clamped);
                } catch (Exception e) {
                    Log.e("ShortcutDialog", "onProgressChanged: 【请确认是否有 android.permission.WRITE_SETTINGS 权限】", e);
                }

                // Event 2305 is reported even when the write failed.
                LockerNotifier.notify(getContext(), 2305);
            }
        });

        // Both the slider and its label start hidden, the slider as GONE so it takes no space; the
        // listeners above stay attached.
        brightnessText.setVisibility(View.INVISIBLE);
        brightnessSeekBar.setVisibility(GONE);
        brightnessText.setVisibility(View.GONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reached only by touches no tile consumed, such as on the panel background; any such
        // touch starts the fade, and returning true keeps the rest of the gesture here.
        fadeOut();
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Stops ancestors from intercepting, so a scrolling or swiping parent cannot take gestures
        // that start on this panel.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(ev);
    }

    public ObjectAnimator showAnimator;

    /**
     * Fades out only from VISIBLE; without the check a hidden panel would jump to full alpha,
     * because the animation starts at 1.
     */
    public final void hide() {
        if (getVisibility() == VISIBLE) {
            fadeOut();
        }
    }

    public final void fadeOut() {
        if (hideAnimator == null) {
            // Animates alpha from 1 to 0 over the default duration, and the end listener then sets
            // GONE so the panel stops taking touches. Alpha stays at 0 afterwards, so showing the
            // panel again needs alpha raised as well.
            hideAnimator = ObjectAnimator.ofFloat(this, ALPHA, 1f, 0f);
            hideAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    setVisibility(GONE);
                }
            });
        }
        // A second call during the fade is ignored rather than restarting the fade from full
        // alpha.
        if (hideAnimator.isRunning())
            return;
        hideAnimator.start();
    }

    /**
     * Makes the panel visible when its fade-in starts and reads the switches (was ShortcutLayout$1).
     */
    public static final class ShowListener extends AnimatorListenerAdapter {
        final ShortcutLayout layout;

        public ShowListener(ShortcutLayout layout) {
            this.layout = layout;
        }

        /**
         * Becoming VISIBLE when the fade-in starts lets the animation be seen; a failure while
         * reading switch states is logged and does not stop the panel from showing.
         */
        @Override
        public void onAnimationStart(Animator animation) {
            layout.setVisibility(VISIBLE);
            try {
                layout.refreshSwitchStates();
            } catch (Exception e) {
                Log.e("ShortcutDialog", "onAnimationStart: ", e);
            }
        }
    }

    /**
     * Returns the Activity's window when the view lives in an Activity and null otherwise;
     * window-level brightness needs it.
     */
    private Window getHostWindow() {
        Context context = getContext();
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return activity.getWindow();
        }
        return null;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getVisibility() == VISIBLE) {
            try {
                refreshSwitchStates();
            } catch (Exception e) {
                Log.e("ShortcutDialog", "onAttachedToWindow: ", e);
            }
        }

        settingsManager.addStateListener(stateListener);
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        settingsManager.removeStateListener(stateListener);
    }

    /**
     * Pulls every tile state from the system in one pass; both callers catch and log any exception
     * from it.
     */
    public final void refreshSwitchStates() {
        // The calculator tile has no state and is always drawn as on.
        calculatorView.setSwitcherState(true);

        Context context = getContext();
        mobileDataView.setSwitcherState(settingsManager.isMobileDataEnabled(context));
        wifiView.setSwitcherState(settingsManager.isWifiEnabled());
        hotspotView.setSwitcherState(settingsManager.isHotspotEnabled());
        bluetoothView.setSwitcherState(SwitchManager.isBluetoothEnabled());
        // GPS counts as on when the allowed-providers string lists gps; a null string reads as
        // off.
        String providers = Settings.Secure.getString(settingsManager.context.getContentResolver(), "location_providers_allowed");
        gpsView.setSwitcherState(providers != null && providers.contains("gps"));
        ringtoneView.setSwitcherState(settingsManager.isRingerOn());
        vibrateView.setSwitcherState(settingsManager.isVibrateOn());

        // The fromUser check in the seek bar listener keeps this setProgress from writing settings
        // back.
        int currentBrightness = settingsManager.getBrightness();
        // The bar runs from minBrightness, as the value stored on release.
        brightnessSeekBar.setProgress(currentBrightness - settingsManager.minBrightness);

        // Only the six timeouts the tile cycles through have icons, and any other value leaves the
        // current icon in place. Never is stored as Integer.MAX_VALUE and is drawn with the switch
        // off.
        long timeOut = settingsManager.getScreenOffTimeout();
        if (timeOut == 30 * 1000) {
            lockScreenView.setSwitcherIcon(R.drawable.charginglocker_tool_screen_off_timeout_30_seconds, true);
        } else if (timeOut == 60 * 1000) {
            lockScreenView.setSwitcherIcon(R.drawable.charginglocker_tool_screen_off_1_mimutes, true);
        } else if (timeOut == 120 * 1000) {
            lockScreenView.setSwitcherIcon(R.drawable.charginglocker_tool_screen_off_2_minutes, true);
        } else if (timeOut == 5 * 60 * 1000) {
            lockScreenView.setSwitcherIcon(R.drawable.charginglocker_tool_screen_off_timeout_5_minutes, true);
        } else if (timeOut == 10 * 60 * 1000) {
            lockScreenView.setSwitcherIcon(R.drawable.charginglocker_tool_screen_off_timeout_10_minutes, true);
        } else if (timeOut == Integer.MAX_VALUE) {
            lockScreenView.setSwitcherIcon(R.drawable.charginglocker_tool_screen_off_timeout_never, false);
        }
    }

    /**
     * The first Runnable shows a not-found toast and the second finishes the host Activity;
     * AppLauncher decides which one runs, and event 2306 is reported either way.
     */
    private void launchCalculator(View v) {
        final Context context = v.getContext();
        AppLauncher.checkAndRun(context, new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, R.string.charginglocker_toast_no_find_calculator, Toast.LENGTH_SHORT).show();
            }
        }, new Runnable() {
            @Override
            public void run() {
                finishActivity();
            }
        });
        LockerNotifier.notify(getContext(), 2306);
    }

    /**
     * Closes the host only when this view sits in an Activity; otherwise nothing happens.
     */
    private void finishActivity() {
        Context context = getContext();
        if (context != null && context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.shortcut_mobile_data_view) {
            Context context1 = getContext();
            boolean enable = !settingsManager.isMobileDataEnabled(context1);
            boolean result = settingsManager.setMobileDataEnabled(context1, enable);
            if (result) {
                mobileDataView.setSwitcherState(enable);
            }
            // The event is reported whether or not the change succeeded.
            LockerNotifier.notify(getContext(), 2288);
        }

        if (v.getId() == R.id.shortcut_wifi_view) {
            try {
                // targetState is the opposite of the current enabled flag, and the switch below
                // maps the radio's present state to success. For example, asking for on while the
                // radio is ENABLING calls nothing and succeeds, while asking for off during
                // ENABLING fails.
                boolean targetState = !settingsManager.isWifiEnabled();
                SwitchManager manager = settingsManager;
                WifiManager wifiManager = (WifiManager) manager.context.getSystemService(Context.WIFI_SERVICE);
                boolean result;
                if (wifiManager != null) {
                    // Hotspot is turned off before Wi‑Fi is enabled, which matches the hotspot
                    // tile being cleared further down.
                    if (targetState && manager.isHotspotEnabled()) {
                        manager.setHotspotEnabled(manager.context, false);
                    }
                    switch (wifiManager.getWifiState()) {
                        case WifiManager.WIFI_STATE_DISABLING:
                            result = !targetState;
                            break;
                        case WifiManager.WIFI_STATE_DISABLED:
                            result = targetState ? wifiManager.setWifiEnabled(true) : true;
                            break;
                        case WifiManager.WIFI_STATE_ENABLING:
                            result = targetState;
                            break;
                        case WifiManager.WIFI_STATE_ENABLED:
                            result = targetState ? true : wifiManager.setWifiEnabled(false);
                            break;
                        // WIFI_STATE_UNKNOWN and any other value count as failure.
                        default:
                            result = false;
                            break;
                    }
                } else {
                    result = false;
                }
                if (result) {
                    // The label shows the network name only when Wi‑Fi was turned on and a name is
                    // known; otherwise it shows the generic Wi‑Fi label.
                    String ssid = settingsManager.getWifiSsid();
                    if (targetState && ssid != null) {
                        wifiView.setSwitcherLabel(ssid);
                    } else {
                        wifiView.setSwitcherLabel(getContext().getString(R.string.charginglocker_tool_wifi_switch));
                    }

                    wifiView.setSwitcherState(targetState);//Toggle wifi switch state

                    if (targetState) {//Disable hotspot if wifi is enabled
                        hotspotView.setSwitcherState(false);
                    }
                }
                LockerNotifier.notify(getContext(), 2290);
            } catch (Exception e) {
                Log.e("ShortcutDialog", "【请确认是否有 android.permission.CHANGE_WIFI_STATE 权限】", e);
            }
        }

        if (v.getId() == R.id.shortcut_hotspot_view) {
            try {
                Context context1 = v.getContext();
                // Turning hotspot on also clears the Wi‑Fi tile and its label, the counterpart of
                // the Wi‑Fi branch above.
                boolean targetState = !settingsManager.isHotspotEnabled();
                boolean result = settingsManager.setHotspotEnabled(context1, targetState);
                if (result) {//Update hotspot switch state

                    hotspotView.setSwitcherState(targetState);
                    if (targetState) {//Disable wifi if hotspot is enabled

                        wifiView.setSwitcherState(false);
                        wifiView.setSwitcherLabel(getContext().getString(R.string.charginglocker_tool_wifi_switch));
                    }
                }
                LockerNotifier.notify(getContext(), 2292);
            } catch (Exception e) {
                Log.e("ShortcutDialog", "【请确认是否有 android.permission.CHANGE_WIFI_STATE 权限】", e);
            }
        }

        if (v.getId() == R.id.shortcut_gps_view) {
            // Location is not toggled here; the tap opens location settings and closes the host
            // when that screen opened, the same as a long press.
            LockerNotifier.notify(getContext(), 2298);
            if (settingsManager.openLocationSettings()) {
                finishActivity();
            }
        }

        if (v.getId() == R.id.shortcut_bluetooth_view) {
            try {
                // Uses SwitchManager's static Bluetooth calls, which take no Context.
                boolean targetState = !SwitchManager.isBluetoothEnabled();
                boolean result = SwitchManager.setBluetoothEnabled(targetState);
                if (result) {
                    bluetoothView.setSwitcherState(targetState);
                }
                LockerNotifier.notify(getContext(), 2294);
            } catch (Exception e) {
                Log.e("ShortcutDialog", "【请确认是否有 android.permission.CHANGE_WIFI_STATE 权限】 ", e);
            }
        }


        if (v.getId() == R.id.shortcut_vibrate_view) {
            try {
                Context context1 = getContext();
                // Keeps the ringer flag and flips only vibration; the tile takes the new value
                // without waiting for a result.
                boolean beremoteOn = settingsManager.isRingerOn();
                boolean vibrateOn = settingsManager.isVibrateOn();
                settingsManager.setRingerMode(beremoteOn, !vibrateOn);

                vibrateView.setSwitcherState(!vibrateOn);

                // One short buzz plays only when vibration has just been turned on.
                if (!vibrateOn) {
                    // The Vibrator service is looked up once and cached; when the service is null,
                    // the buzz is skipped.
                    if (mVibrator == null) {
                        mVibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    }
                    if (mVibrator != null) {
                        long[] pattern = {100, 300}; // 停止 开启
                        mVibrator.vibrate(pattern, -1); //-1：表示按照已经设置的模式只震动一次，不重复
                    }
                }

                LockerNotifier.notify(getContext(), 2296);
            } catch (Exception e) {
                Log.d("ShortcutDialog","请确认是否有 android.permission.WRITE_SETTING 权限】", e);
            }

        }

        if (v.getId() == R.id.shortcut_lock_screen_view) {
            try {
                // Steps through 30 s, 1 min, 2 min, 5 min, 10 min and never. Any other stored
                // value, never included, restarts at 30 s, so 15000 ms becomes 30000 ms. The icon
                // is set along with each new value and drawn off only for never.
                int currentTimeOut = settingsManager.getScreenOffTimeout();
                if (currentTimeOut == 30 * 1000) {
                    currentTimeOut = 60 * 1000;
                    settingsManager.setScreenOffTimeout(currentTimeOut);
                    lockScreenView.setSwitcherIcon(R.drawable.charginglocker_tool_screen_off_1_mimutes, true);
                } else if (currentTimeOut == 60 * 1000) {
                    currentTimeOut = 120 * 1000;
                    settingsManager.setScreenOffTimeout(currentTimeOut);
                    lockScreenView.setSwitcherIcon(R.drawable.charginglocker_tool_screen_off_2_minutes, true);
                } else if (currentTimeOut == 120 * 1000) {
                    currentTimeOut = 5 * 60 * 1000;
                    settingsManager.setScreenOffTimeout(currentTimeOut);
                    lockScreenView.setSwitcherIcon(R.drawable.charginglocker_tool_screen_off_timeout_5_minutes, true);
                } else if (currentTimeOut == 5 * 60 * 1000) {
                    currentTimeOut = 10 * 60 * 1000;
                    settingsManager.setScreenOffTimeout(currentTimeOut);
                    lockScreenView.setSwitcherIcon(R.drawable.charginglocker_tool_screen_off_timeout_10_minutes, true);
                } else if (currentTimeOut == 10 * 60 * 1000) {
                    currentTimeOut = Integer.MAX_VALUE;
                    settingsManager.setScreenOffTimeout(currentTimeOut);
                    lockScreenView.setSwitcherIcon(R.drawable.charginglocker_tool_screen_off_timeout_never, false);
                } else {
                    currentTimeOut = 30 * 1000;
                    settingsManager.setScreenOffTimeout(currentTimeOut);
                    lockScreenView.setSwitcherIcon(R.drawable.charginglocker_tool_screen_off_timeout_30_seconds, true);
                }
                // Two events are reported for each tap.
                LockerNotifier.notify(getContext(), 2302);
                LockerNotifier.notify(getContext(), 2303);
            } catch (Exception e) {
                Log.e("ShortcutDialog", "onClick: 【请确认是否有 android.permission.WRITE_SETTINGS 权限】", e);
            }
        }

        if (v.getId() == R.id.shortcut_calculator_view) {
            launchCalculator(v);
        }

        if (v.getId() == R.id.shortcut_ringtone_view) {
            try {
                Context locker = v.getContext();
                boolean beremoteOn = settingsManager.isRingerOn();
                boolean vibrateOn = settingsManager.isVibrateOn();
                // Flips the ringer and keeps vibration, the mirror of the vibrate tile.
                settingsManager.setRingerMode(!beremoteOn, vibrateOn);

                ringtoneView.setSwitcherState(!beremoteOn);
                LockerNotifier.notify(getContext(), 2300);
            } catch (Exception e) {
                Log.e("ShortcutDialog", "onClick: 【请确认是否有 android.permission.WRITE_SETTINGS 权限】", e);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        boolean result = false;
        if (v.getId() == R.id.shortcut_mobile_data_view) {
            if (SwitchManager.openMobileDataSettings(v.getContext())) {
                finishActivity();
            }
            LockerNotifier.notify(getContext(), 2289);
            result = true;
        } else if (v.getId() == R.id.shortcut_wifi_view) {
            if (settingsManager.openWifiSettings()) {
                finishActivity();
            }
            LockerNotifier.notify(getContext(), 2291);

            result = true;
        } else if (v.getId() == R.id.shortcut_hotspot_view) {
            if (SwitchManager.openHotspotSettings(v.getContext())) {
                finishActivity();
            }
            LockerNotifier.notify(getContext(), 2293);

            result = true;
        } else if (v.getId() == R.id.shortcut_gps_view) {
            if (settingsManager.openLocationSettings()) {
                finishActivity();
            }
            LockerNotifier.notify(getContext(), 2299);

            result = true;
        } else if (v.getId() == R.id.shortcut_bluetooth_view) {
            if (settingsManager.openBluetoothSettings()) {
                finishActivity();
            }
            LockerNotifier.notify(getContext(), 2295);

            result = true;
        } else if (v.getId() == R.id.shortcut_vibrate_view) {
            if (settingsManager.openSoundSettings()) {
                finishActivity();
            }
            LockerNotifier.notify(getContext(), 2297);

            result = true;
        } else if (v.getId() == R.id.shortcut_lock_screen_view) {
            if (SwitchManager.openDisplaySettings(v.getContext())) {
                finishActivity();
            }
            LockerNotifier.notify(getContext(), 2304);

            result = true;
        } else if (v.getId() == R.id.shortcut_calculator_view) {
            launchCalculator(v);

            result = true;
        } else if (v.getId() == R.id.shortcut_ringtone_view) {
            if (settingsManager.openSoundSettings()) {
                finishActivity();
            }
            LockerNotifier.notify(getContext(), 2301);

            result = true;
        }

        return result;
    }
}
