/*
 * Listens on UDP port 16501 for JSON announcements from other devices on the same network and
 * turns them into local broadcasts. The constructor binds the socket. run() then loops on receive,
 * drops packets sent by this device and parses type 1 (appeared) and type 2 (disappeared) messages
 * into a Device. For each, it sends an intent and then updates the devices set through addDevice
 * or removeDevice. The socket is closed when run() ends and is never reopened.
 */
package com.belvoto.transfer.network;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.belvoto.R;
import com.belvoto.transfer.TheApplication;
import com.belvoto.transfer.message.Device;
import com.belvoto.transfer.utils.CommonUtils;
import com.belvoto.transfer.utils.HotspotUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 局域网广播监听，接收设备出现/消失的消息并转发为本地广播
 */
public final class BroadcastListener implements Runnable {
    private DatagramSocket socket;

    /**
     * Read by run() and addDevice(). While true, the loop exits and addDevice ignores new devices.
     */
    private boolean stopped = false;

    /**
     * 同一网络中发现的设备，按uuid去重
     * */
    public HashSet<Device> devices = new HashSet<>();

    public BroadcastListener()  throws SocketException
    {
        // The socket is created unbound so that SO_REUSEADDR can be set before bind, which is the
        // only point where the option takes effect.
        socket = new DatagramSocket(null);
        try {
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(16501));
        } catch (SocketException e) {
            // Closing on bind failure keeps the unbound socket from leaking, and rethrowing tells
            // the caller that no listener exists.
            socket.close();
            throw e;
        }
    }

    @Override
    public final void run() {
        // A datagram longer than 1000 bytes is cut to the buffer, then fails JSON parsing and is
        // dropped.
        final int datagramSize = 1000;

        try {
            byte[] buffer = new byte[datagramSize];
            byte[] data;
            DatagramPacket datagram = new DatagramPacket(buffer, datagramSize);
            Context context = TheApplication.instance;
            String defHotspotIp = context.getString(R.string.ap_default_ip);
            String ip = HotspotUtil.getLocalIp(context);
            // While the local IP still equals the default hotspot address, it is re-read on every
            // packet. The first time it differs, useAdhoc latches true and that IP is kept for the
            // rest of the loop.
            boolean useAdhoc = false;

            while (!stopped && !Thread.currentThread().isInterrupted()) {
                // receive() shrinks the packet length to the last datagram's size, so it is reset
                // each time. Without the reset, one short packet would cap every later one.
                datagram.setLength(datagramSize);
                socket.receive(datagram);
                String value = datagram.getAddress().getHostAddress();

                if (!useAdhoc) {
                    if (TextUtils.equals(defHotspotIp, ip)) {
                        ip = HotspotUtil.getLocalIp(context);
                    } else {
                        useAdhoc = true;
                    }
                }
                // Packets whose source is this device's own IP are skipped, so its own broadcasts
                // are never reported.
                if (TextUtils.equals(value, ip)) {
                    continue;
                }
                data = datagram.getData();
                String content = new String(data, datagram.getOffset(), datagram.getLength());
                try {
                    JSONObject root = new JSONObject(content);
                    final int type = root.getInt("type");
                    JSONObject dev = root.optJSONObject("device");
                    Device device = null;
                    // Only types 1 and 2 build a Device; any other type leaves device null and
                    // matches no case below. The uuid check also drops announcements carrying this
                    // device's own id when the source IP differs.
                    if (type == 1 || type == 2) {
                        device = new Device(dev);
                        device.address = value;
                        final String id = CommonUtils.getDeviceId(TheApplication.instance);
                        if (TextUtils.equals(id, device.uuid)) {
                            continue;
                        }
                        device.sameNet = true;
                    }
                    // The intent goes out before the set is updated, so a receiver may see the
                    // event while devices still lacks (type 1) or still holds (type 2) the entry.
                    switch (type) {
                        case 1: {
                            Intent intent = new Intent("ACTION_NEW_DEVICE_IN_WIFI");
                            intent.putExtra("device", device);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            addDevice(device);
                            break;
                        }
                        case 2: {
                            Intent intent = new Intent("ACTION_NEW_DEVICE_IN_WIFI_DISAPPEAR");
                            intent.putExtra("device", device);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            removeDevice(device);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    // ignore
                }
            }
        } catch (Exception e) {
            // ignore
        } finally {
            socket.close();
        }
    }

    /**
     * Matches are collected first and removed after the loop, because removing from a HashSet
     * while iterating it throws ConcurrentModificationException. A match is the same object or an
     * equal uuid; two null uuids also count as equal under TextUtils.equals.
     */
    private void removeDevice(Device device) {
        final String uuid = device.uuid;
        HashSet<Device> removed = new HashSet<>();
        synchronized (devices) {
            for (Device dev : devices) {
                if (dev == device || TextUtils.equals(uuid, dev.uuid)) {
                    removed.add(dev);
                }
            }
            for (Device dev : removed) {
                devices.remove(dev);
            }
        }
    }

    /**
     * Duplicates are judged by uuid under the same lock as removeDevice, so the set keeps at most
     * one entry per uuid, whatever Device's own equality does.
     */
    private void addDevice(Device device) {
        if (stopped) {
            return;
        }
        final String uuid = device.uuid;
        synchronized (devices) {
            for (Device dev : devices) {
                if (dev == device || TextUtils.equals(dev.uuid, uuid)) {
                    return;
                }
            }
            devices.add(device);
        }
    }
}
