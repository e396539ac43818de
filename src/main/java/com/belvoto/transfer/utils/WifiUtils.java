/*
 * Static Wi-Fi helpers built on WifiManager and ConnectivityManager. They turn Wi-Fi on, check
 * whether the active connection is Wi-Fi and which SSID it uses, and join open networks or saved
 * network ids on background DaemonThreads. The connection checks all require an active, connected
 * network of TYPE_WIFI before they look at the SSID. SSIDs come from WifiInfo wrapped in double
 * quotes, so they are unquoted before being compared.
 */
package com.belvoto.transfer.utils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.belvoto.transfer.network.DaemonThread;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

public final class WifiUtils {

    /**
     * The hotspot is turned off first, since the hotspot and the Wi-Fi client generally cannot run
     * at the same time. The enable call is skipped when Wi-Fi is already on or turning on.
     */
    public static boolean enableWifi(WifiManager manager) {
        HotspotUtil.disableHotspot(manager, (WifiConfiguration) null);
        return isWifiEnabledOrEnabling(manager) || setWifiEnabled(manager, true);
    }

    /**
     * Any exception from the system call, such as a SecurityException, is reported as false.
     */
    public static boolean setWifiEnabled(WifiManager manager, boolean enable) {
        try {
            return manager.setWifiEnabled(enable);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Removes one pair of surrounding quotes: "\"home\"" becomes "home". A string of length 2 or
     * less, such as "\"\"", comes back unchanged, and so do null and empty input.
     */
    public static String stripQuotes(String text) {
        if (!TextUtils.isEmpty(text)) {
            final int length = text.length();
            if (length > 2 && text.startsWith("\"") && text.endsWith("\"")) {
                return text.substring(1, text.length() - 1);
            }
        }
        return text;
    }

    /**
     * This is the opposite test to isOnListedWifi: it is true when the connected SSID is not
     * accepted by IntentHelper.parseTShareName. Both tests are false when there is no connected
     * Wi-Fi or no SSID.
     */
    public static boolean isOnUnlistedWifi(WifiManager manager, ConnectivityManager cm) {
        final WifiInfo wi = manager.getConnectionInfo();
        final NetworkInfo ni = cm.getActiveNetworkInfo();

        if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI && ni.getState() == NetworkInfo.State.CONNECTED) {
            if (wi != null) {
                String name = wi.getSSID();
                if (!TextUtils.isEmpty(name)) {

                    name = stripQuotes(name);

                    return IntentHelper.parseTShareName(name) == null;
                }
            }
        }

        return false;
    }

    /**
     * It is true only when the connected Wi-Fi SSID is accepted by IntentHelper.parseTShareName,
     * that is, when the call returns non-null.
     */
    public static boolean isOnListedWifi(WifiManager manager, ConnectivityManager cm) {
        final WifiInfo wi = manager.getConnectionInfo();
        final NetworkInfo ni = cm.getActiveNetworkInfo();

        if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI && ni.getState() == NetworkInfo.State.CONNECTED) {
            if (wi != null) {
                String name = wi.getSSID();
                if (!TextUtils.isEmpty(name)) {

                    name = stripQuotes(name);

                    return IntentHelper.parseTShareName(name) != null;
                }
            }
        }

        return false;
    }

    /**
     * Returns null when there is no connection info. A null SSID also stays null after
     * stripQuotes.
     */
    public static String getCurrentSsid(WifiManager manager) {
        final WifiInfo wi = manager.getConnectionInfo();
        if (wi != null) {
            return stripQuotes(wi.getSSID());
        }
        return null;
    }

    public static boolean isConnectedToSsid(WifiManager manager, ConnectivityManager cm, String ssid) {
        final WifiInfo wi = manager.getConnectionInfo();
        final NetworkInfo ni = cm.getActiveNetworkInfo();

        if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI && ni.getState() == NetworkInfo.State.CONNECTED) {
            if (wi != null) {
                final String name = wi.getSSID();
                if (!TextUtils.isEmpty(name)) {
                    // An empty or null target ssid matches any connected Wi-Fi network that
                    // reports an SSID.
                    if (TextUtils.isEmpty(ssid)) return true;

                    String ssidActual = name;

                    if (ssidActual.startsWith("\"") && ssidActual.endsWith("\"")) {
                        ssidActual = ssidActual.substring(1, ssidActual.length() - 1);
                    }

                    // The comparison is exact and case-sensitive against the unquoted SSID.
                    return TextUtils.equals(ssidActual, ssid);
                }
            }
        }

        return false;
    }

    /**
     * Runs on a DaemonThread, so the caller returns at once and is not told whether joining
     * worked.
     */
    public static void connectOpenNetwork(final WifiManager wm, final String ssid) {
        final boolean fixedSsid = false;
        new DaemonThread() {
            @Override
            public void run() {
                String networkSSID = ssid;

                WifiConfiguration conf = new WifiConfiguration();
                conf.SSID = "\"" + networkSSID + "\"";   // Please note the quotes. String should contain ssid in quotes

                // KeyMgmt.NONE marks the configuration as an open network with no password.
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

                conf.status = WifiConfiguration.Status.ENABLED;

                if (fixedSsid) {
                    final String ip = "192.168.43.110";
                    final String gateway = "192.168.43.1";
                    final String dns1 = "4.4.4.4";

                    try {
                        Field f = conf.getClass().getField("ipAssignment");
                        f.set(conf, Enum.valueOf((Class<Enum>) f.getType(), "STATIC"));

                        InetAddress addr = InetAddress.getByName(ip);
                        Object linkProperties = ReflectionUtils.getFieldValue(conf, "linkProperties");
                        if (linkProperties != null) {
                            Object laddr = null;
                            Class laddrCls = Class.forName("android.net.LinkAddress");
                            Constructor laddrCtor = laddrCls.getConstructor(new Class[]{InetAddress.class, int.class});
                            laddr = laddrCtor.newInstance(addr, 24);

                            if (laddr != null) {
                                ArrayList mLinkAddresses = (ArrayList) ReflectionUtils.getDeclaredFieldValue(linkProperties, "mLinkAddresses");
                                mLinkAddresses.clear();
                                mLinkAddresses.add(laddr);
                            }
                        }

                        addr = InetAddress.getByName(gateway);
                        linkProperties = ReflectionUtils.getFieldValue(conf, "linkProperties");
                        if (linkProperties != null) {
                            Object route = null;
                            Class routeCls = Class.forName("android.net.RouteInfo");
                            Constructor routeCtor = routeCls.getConstructor(new Class[]{InetAddress.class});
                            route = routeCtor.newInstance(addr);

                            if (route != null) {
                                ArrayList mRoutes = (ArrayList) ReflectionUtils.getDeclaredFieldValue(linkProperties, "mRoutes");
                                mRoutes.clear();
                                mRoutes.add(route);
                            }
                        }

                        addr = InetAddress.getByName(dns1);
                        linkProperties = ReflectionUtils.getFieldValue(conf, "linkProperties");
                        if (linkProperties != null) {
                            ArrayList mDnses = (ArrayList) ReflectionUtils.getDeclaredFieldValue(linkProperties, "mDnses");
                            mDnses.clear();
                            mDnses.add(addr);
                        }
                    } catch (Exception e) {
                    }
                }

                // addNetwork returns the new network id, or -1 on failure. Passing true to
                // enableNetwork asks the system to disable the other networks so that this one is
                // joined.
                int res = wm.addNetwork(conf);
                wm.enableNetwork(res, true);
                return;
            }

        }.start();
    }

    /**
     * Both the enabled state and the in-progress enabling state count, so a caller does not repeat
     * an enable request that is already under way.
     */
    public static boolean isWifiEnabledOrEnabling(WifiManager manager) {
        int state = manager.getWifiState();
        return state == WifiManager.WIFI_STATE_ENABLED
                || state == WifiManager.WIFI_STATE_ENABLING;
    }

    /**
     * Takes an IPv4 address packed lowest byte first, as WifiInfo and DhcpInfo report it. For
     * example 0x0100A8C0 gives the bytes C0, A8, 00, 01, which is 192.168.0.1.
     */
    public static InetAddress intToInetAddress(int hostAddress) {
        byte[] addressBytes = {(byte) (0xff & hostAddress),
                (byte) (0xff & (hostAddress >> 8)),
                (byte) (0xff & (hostAddress >> 16)),
                (byte) (0xff & (hostAddress >> 24))};

        try {
            return InetAddress.getByAddress(addressBytes);
        } catch (UnknownHostException e) {
            e.getMessage();
            // The address is returned as null instead of throwing when the bytes are rejected.
            return null;
        }
    }

    /**
     * Enables a saved network asynchronously on a DaemonThread. An id of -1, which the platform
     * uses to mean no network, is ignored.
     */
    public static void enableNetworkId(final WifiManager wm,
                                       final int networkId) {
        new DaemonThread() {
            @Override
            public void run() {
                if (networkId != -1) {
                    wm.enableNetwork(networkId, true);
                }
                return;
            }

        }.start();
    }
}
