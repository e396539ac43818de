/*
 * Wraps the Wi-Fi access point controls of WifiManager and reaches each of them by reflection at
 * run time, so a missing method or a thrown exception becomes false, null or -1 instead of an
 * error. createHotspot builds an open configuration, and enableHotspot switches station Wi-Fi off
 * before starting the AP, turning it back on if the start fails. disableHotspot, getHotspotConfig
 * and saveHotspotConfig stop the AP and read or write its stored configuration. The remaining
 * methods name the hotspot, decode AP state broadcasts and find the device's Wi-Fi address.
 */
package com.belvoto.transfer.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.belvoto.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public final class HotspotUtil {

	public static String apStateAction = "android.net.wifi.WIFI_AP_STATE_CHANGED";

	/** 创建一个定制名称的热点 */
	private static boolean enableHotspot(WifiManager wifiManager, WifiConfiguration config) {
		// The state is read before Wi-Fi is switched off so that a failed start can restore a
		// Wi-Fi that was on or turning on.
		int state = wifiManager.getWifiState();
		WifiUtils.setWifiEnabled(wifiManager, false);

		// A null or empty SSID is replaced by a single space before the configuration is handed
		// over.
		if (TextUtils.isEmpty(config.SSID)) {
			config.SSID = " ";
		}

		boolean result = false;

		try {
			Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
			result = (Boolean) method.invoke(wifiManager, config, true);
		} catch (Exception e) {
			result = false;
		}

		if (!result && (state == WifiManager.WIFI_STATE_ENABLED || state == WifiManager.WIFI_STATE_ENABLING)) {
			WifiUtils.setWifiEnabled(wifiManager, true);
		}

		return result;
	}

	public static String getHotspotName(Context context) {
		return context.getString(R.string.ssid_format, AvatarHelper.getUserName(context), AvatarHelper.getAvatarIndex(context));
	}

	public static boolean createHotspot(WifiManager wifiManager, String SSID) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = SSID;
		// KeyMgmt.NONE makes the access point an open network with no passphrase.
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		return enableHotspot(wifiManager, config);
	}

	public static boolean disableHotspot(WifiManager wifiManager, WifiConfiguration config) {
		boolean result = false;

		try {
			Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
			result = (Boolean) method.invoke(wifiManager, config, false);
		} catch (Exception e) {
			result = false;
		}

		return result;
	}

	public static WifiConfiguration getHotspotConfig(WifiManager wifiManager) {
		WifiConfiguration config = null;

		try {
			Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
			config = (WifiConfiguration) method.invoke(wifiManager);
		} catch (Exception e) {
			config = null;
		}

		return config;
	}

	public static boolean saveHotspotConfig(WifiManager wifiManager, WifiConfiguration config) {
		if (config == null) {
			return false;
		}

		boolean result = false;

		try {
			if (TextUtils.isEmpty(config.SSID)) {
				config.SSID = " ";
			}
			Method method = wifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
			result = (Boolean) method.invoke(wifiManager, config);
		} catch (Exception e) {
			result = false;
		}

		return result;
	}

	public static int getHotspotState(WifiManager wifiManager) {
		// -1 marks both a failed reflective call and an unknown state, so isHotspotActive treats
		// it as inactive.
		int result = -1;

		try {
			Method method = wifiManager.getClass().getMethod("getWifiApState");
			result = (Integer) method.invoke(wifiManager);
		} catch (Exception e) {
			result = -1;
		}

		return result;
	}

	/** 热点状态为正在开启(12)或已开启(13) */
	public static boolean isHotspotActive(WifiManager wifiManager) {
		int whatever = getHotspotState(wifiManager);
		return (whatever == 12 || whatever == 13);
	}

	/**
	 * Reads the broadcast action name from WifiManager at run time and stores it in apStateAction;
	 * on failure it returns null and apStateAction keeps its preset string.
	 */
	public static IntentFilter getStateChangeFilter() {
		IntentFilter filter = null;
		try {
			Field field = WifiManager.class.getField("WIFI_AP_STATE_CHANGED_ACTION");
			apStateAction = (String) field.get(null);
			filter = new IntentFilter(apStateAction);
		} catch (Exception e) {
		}
		return filter;
	}

	/**
	 * Returns -1 when the extra's key cannot be read or the intent lacks the extra.
	 */
	public static int getStateFromIntent(Intent intent) {
		int state = -1;
		try {
			Field field = WifiManager.class.getField("EXTRA_WIFI_AP_STATE");
			String extra = (String) field.get(null);
			state = intent.getIntExtra(extra, -1);
		} catch (Exception e) {
		}
		return state;
	}

	/**
	 * Returns the first address on the interface named wlan0 that is not link-local; if none is
	 * found or the lookup throws, the string resource ap_default_ip is returned.
	 */
	public static String getLocalIp(Context context) {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en != null && en.hasMoreElements(); ) {
				NetworkInterface intf = en.nextElement();
				if (TextUtils.equals(intf.getName(), "wlan0")) {
					for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						if (!inetAddress.isLinkLocalAddress()) {
							return inetAddress.getHostAddress();
						}
					}
				}
			}
		} catch (Exception e) {
			// ignore
		}
		return context.getString(R.string.ap_default_ip);
	}
}
