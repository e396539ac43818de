/*
 * Receives JSON room events on port 16530 and re-sends them as ACTION_ROOM_EVENT local broadcasts.
 * run() loops on receive and hands each payload, plus the sender's IP, to handleMessage.
 * handleMessage handles type 3 (a full device list) and types 1 and 2 (a single device), and drops
 * entries for this device itself. The loop ends when running is set true, the thread is
 * interrupted or the socket fails.
 */
package com.belvoto.transfer.network;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.belvoto.transfer.TheApplication;
import com.belvoto.transfer.message.Device;
import com.belvoto.transfer.utils.CommonUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.MulticastSocket;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 房间组播监听线程，接收JSON格式的房间事件并以ACTION_ROOM_EVENT本地广播转发
 */
public final class MulticastRoomListener extends DaemonThread {
    public boolean running = false;
    public final MulticastSocket socket;

    public MulticastRoomListener() throws IOException {
        this.socket = new MulticastSocket(16530);
    }

    @Override
    public final void run() {
        try {
            final byte[] buffer = new byte[4096];
            final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            // running and isInterrupted are checked only between packets, so a thread blocked in
            // receive stops only when a packet arrives or the socket fails.
            while ( !running && !isInterrupted()) {
                packet.setLength(buffer.length);
                socket.receive(packet);
                String host = packet.getAddress().getHostAddress();
                String value = new String(packet.getData(), packet.getOffset(), packet.getLength());
                handleMessage(value, host);
            }
        } catch (IOException e) {
            // ignore
        }
    }

    /**
     * Malformed JSON or a missing type field is ignored, and types other than 1, 2 and 3 produce
     * nothing.
     */
    private static void handleMessage(String value, String host) {
        try {
            final JSONObject json = new JSONObject(value);
            final int type = json.getInt("type");
            final JSONObject root = json.optJSONObject("device");
            switch (type) {
                case 3:
                    JSONArray list = json.getJSONArray("devices");
                    ArrayList<Device> devices = new ArrayList<>();

                    Context context = TheApplication.instance;
                    // This default port is kept only when the device list is empty.
                    int httpPort = 1234;
                    int size = list.length();
                    for (int i=0; i<size; i++) {
                        Device device = new Device(list.getJSONObject(i));
                        // The port is taken from the first list entry even when that entry is this
                        // device and is filtered out below.
                        if (i == 0) {
                            httpPort = device.webSharePort;
                        }
                        if (!TextUtils.equals(device.uuid, CommonUtils.getDeviceId(context))) {
                            devices.add(device);
                        }
                    }

                    Intent intent = new Intent("ACTION_ROOM_EVENT");
                    intent.putExtra("type", type);
                    intent.putExtra("devices", devices);
                    intent.putExtra("apIP", host + ":" + httpPort);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    break;
                case 1:
                case 2:
                    Device device = new Device(root);
                    context = TheApplication.instance;
                    String id = CommonUtils.getDeviceId(context);
                    // A join or leave announced for this device's own uuid is not broadcast.
                    if (!TextUtils.equals(id, device.uuid)) {
                        intent = new Intent("ACTION_ROOM_EVENT");
                        intent.putExtra("type", type);
                        intent.putExtra("device", device);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                    break;
            }
        } catch (JSONException e) {
            // ignore
        }
    }
}
