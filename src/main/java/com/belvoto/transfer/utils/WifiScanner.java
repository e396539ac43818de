/*
 * Singleton that watches Wi-Fi while monitoring. Scan results are filtered into nearbySsids, and a
 * Wi-Fi-disabled or connectivity broadcast stops the DeviceRoomManager message thread.
 * startMonitoring registers the receiver and a timer that keeps requesting scans, and
 * stopMonitoring undoes both; it must get a context able to unregister that receiver. startHotspot
 * saves the current AP configuration once, and stopHotspot writes it back and forgets it, so the
 * two calls should be paired.
 */
package com.belvoto.transfer.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.belvoto.transfer.message.Device;

import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WifiScanner {
	private static final String TAG = WifiScanner.class.getSimpleName();
	public HashSet<String> nearbySsids = new HashSet<>();
	private WifiReceiver receiver;
	private Timer timer = new Timer();
	private TimerTask scanTask;
	private static WifiScanner instance;
	private WifiConfiguration savedConfig;

	private static final class WifiReceiver extends BroadcastReceiver {
		WifiScanner owner;

		public WifiReceiver(WifiScanner owner) {
			this.owner = owner;
		}

		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (TextUtils.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION, action)) {
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				List<ScanResult> scanResults = wifiManager.getScanResults();
				HashSet<String> newSSIDs = new HashSet<>();
				if (scanResults != null) {
					// Only SSIDs for which IntentHelper.parseTShareName returns a device are kept,
					// stored as that device's ssid.
					for (ScanResult res : scanResults) {
						Device device = IntentHelper.parseTShareName(res.SSID);
						if (device != null) {
							newSSIDs.add(device.ssid);
						}
					}
				}
				// The set is replaced as a whole, so peers missing from the latest scan drop out.
				owner.nearbySsids.clear();
				owner.nearbySsids.addAll(newSSIDs);
			} else if (TextUtils.equals(WifiManager.WIFI_STATE_CHANGED_ACTION, action)) {
				int error = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
				if (error == WifiManager.WIFI_STATE_DISABLED) {
					DeviceRoomManager.getInstance().stopMessageThread();
				}
			} else if (TextUtils.equals(ConnectivityManager.CONNECTIVITY_ACTION, action)) {
				DeviceRoomManager.getInstance().stopMessageThread();
			}
		}
	}

	public static WifiScanner getInstance() {
		if (instance == null) {
			instance = new WifiScanner();
		}
		return instance;
	}

	public final void startMonitoring(final Context context) {
		final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// Before scanning starts, a running hotspot is stopped, which restores the saved AP
		// configuration, and Wi-Fi is switched on.
		if (HotspotUtil.isHotspotActive(wifiManager)) {
			WifiScanner.getInstance().stopHotspot(wifiManager);
		}
		if (!wifiManager.isWifiEnabled()) {
			WifiUtils.setWifiEnabled(wifiManager, true);
		}
		// The null check keeps repeated calls from registering a second receiver or timer task.
		if (receiver == null) {
			receiver = new WifiReceiver(this);
			IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			context.registerReceiver(receiver, filter);
			wifiManager.startScan();
			if (scanTask != null) {
				scanTask.cancel();
			}
			scanTask = new TimerTask() {
				@Override
				public final void run() {
					wifiManager.startScan();
				}
			};
			// Besides the immediate scan above, scans run 3 s after start and every 5 s after
			// that, until stopMonitoring cancels the task.
			timer.schedule(scanTask, 3000, 5000);
		}
	}

	public final void stopMonitoring(Context context) {
		if (receiver != null) {
			context.unregisterReceiver(receiver);
			receiver = null;
		}
		if (scanTask != null) {
			scanTask.cancel();
			scanTask = null;
		}
	}

	/**
	 * Captures the current AP configuration before replacing it, unless one is already held, so
	 * stopHotspot can restore it.
	 */
	public final boolean startHotspot(WifiManager wifiManager, String SSID) {
		if (savedConfig == null) {
			savedConfig = HotspotUtil.getHotspotConfig(wifiManager);
		}
		// An AP that is already running is stopped before the new open one is created.
		if (HotspotUtil.isHotspotActive(wifiManager)) {
			HotspotUtil.disableHotspot(wifiManager, savedConfig);
		}
		return HotspotUtil.createHotspot(wifiManager, SSID);
	}

	public final boolean stopHotspot(WifiManager wifiManager) {
		HotspotUtil.getHotspotState(wifiManager);
		// After the AP is stopped, savedConfig is written back; if none was saved,
		// saveHotspotConfig returns false and nothing is restored.
		HotspotUtil.disableHotspot(wifiManager, null);
		boolean result = HotspotUtil.saveHotspotConfig(wifiManager, savedConfig);
		savedConfig = null;
		return result;
	}
}
