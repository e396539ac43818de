package com.taldario.core.tools.switches;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and changes the quick settings of the lock screen's shortcut panel (Wi-Fi, hotspot,
 * mobile data, Bluetooth, ringer, brightness, screen timeout) and opens their system screens.
 */
public final class SwitchManager {
    private static SwitchManager instance;

    public final Context context;
    public int minBrightness = 10;
    public int maxBrightness = 255;
    private final List<StateListener> listeners = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            for (StateListener listener : new ArrayList<>(listeners)) {
                if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                    listener.onWifiStateChanged();
                } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                    String ssid = getWifiSsid();
                    if (ssid != null) {
                        listener.onWifiConnected(ssid);
                    }
                } else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
                    listener.onHotspotStateChanged();
                } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    listener.onMobileDataStateChanged();
                }
            }
        }
    };

    private SwitchManager(Context context) {
        this.context = context;
    }

    public static synchronized SwitchManager getInstance(Context context) {
        if (instance == null) {
            instance = new SwitchManager(context.getApplicationContext());
        }
        return instance;
    }

    public void addStateListener(StateListener listener) {
        if (listeners.isEmpty()) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            try {
                context.registerReceiver(receiver, filter);
            } catch (Exception ignored) {
            }
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeStateListener(StateListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception ignored) {
            }
        }
    }

    private WifiManager wifi() {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public boolean isWifiEnabled() {
        WifiManager wm = wifi();
        return wm != null && wm.isWifiEnabled();
    }

    /** The connected network's name without quotes, or null. */
    public String getWifiSsid() {
        try {
            WifiInfo info = wifi().getConnectionInfo();
            if (info == null || info.getNetworkId() == -1 || info.getSSID() == null) {
                return null;
            }
            return info.getSSID().replace("\"", "");
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isHotspotEnabled() {
        try {
            Method m = WifiManager.class.getMethod("isWifiApEnabled");
            return (Boolean) m.invoke(wifi());
        } catch (Throwable e) {
            return false;
        }
    }

    public boolean setHotspotEnabled(Context context, boolean enabled) {
        try {
            Method m = WifiManager.class.getMethod("setWifiApEnabled", android.net.wifi.WifiConfiguration.class, boolean.class);
            return (Boolean) m.invoke(wifi(), null, enabled);
        } catch (Throwable e) {
            return false;
        }
    }

    public boolean isMobileDataEnabled(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm != null && tm.isDataEnabled();
        } catch (Throwable e) {
            return false;
        }
    }

    public boolean setMobileDataEnabled(Context context, boolean enabled) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            tm.setDataEnabled(enabled);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public static boolean setBluetoothEnabled(boolean enabled) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                return false;
            }
            return enabled ? adapter.enable() : adapter.disable();
        } catch (Throwable e) {
            return false;
        }
    }

    private AudioManager audio() {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean isRingerOn() {
        return audio().getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }

    public boolean isVibrateOn() {
        return audio().getRingerMode() == AudioManager.RINGER_MODE_VIBRATE
                || Settings.System.getInt(context.getContentResolver(), "vibrate_when_ringing", 0) == 1;
    }

    /** Ringer on or off, and vibration with it. */
    public void setRingerMode(boolean ringerOn, boolean vibrateOn) {
        if (ringerOn) {
            audio().setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            Settings.System.putInt(context.getContentResolver(), "vibrate_when_ringing", vibrateOn ? 1 : 0);
        } else {
            audio().setRingerMode(vibrateOn ? AudioManager.RINGER_MODE_VIBRATE : AudioManager.RINGER_MODE_SILENT);
        }
    }

    public int getBrightness() {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, maxBrightness / 2);
    }

    public int getMaxBrightness() {
        return maxBrightness - minBrightness;
    }

    public void setWindowBrightness(Window window, int brightness) {
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = Math.max(minBrightness, Math.min(maxBrightness, brightness)) / (float) maxBrightness;
        window.setAttributes(lp);
    }

    public int getScreenOffTimeout() {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
    }

    public void setScreenOffTimeout(int timeout) {
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, timeout);
    }

    private static boolean open(Context context, String action) {
        try {
            Intent intent = new Intent(action);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean openLocationSettings() {
        return open(context, Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    }

    public boolean openWifiSettings() {
        return open(context, Settings.ACTION_WIFI_SETTINGS);
    }

    public boolean openBluetoothSettings() {
        return open(context, Settings.ACTION_BLUETOOTH_SETTINGS);
    }

    public boolean openSoundSettings() {
        return open(context, Settings.ACTION_SOUND_SETTINGS);
    }

    public static boolean openMobileDataSettings(Context context) {
        return open(context, Settings.ACTION_DATA_ROAMING_SETTINGS);
    }

    public static boolean openHotspotSettings(Context context) {
        return open(context, Settings.ACTION_WIRELESS_SETTINGS);
    }

    public static boolean openDisplaySettings(Context context) {
        return open(context, Settings.ACTION_DISPLAY_SETTINGS);
    }

    public interface StateListener {
        void onWifiConnected(String ssid);

        void onWifiStateChanged();

        void onHotspotStateChanged();

        void onMobileDataStateChanged();
    }
}
