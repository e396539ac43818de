/*
 * Type 115 message with an event type, an optional single device and, when built from a list, a
 * device roster. Message2.read decodes every 115 message as this class.
 */
package com.belvoto.transfer.message;

import com.belvoto.transfer.TheApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RoomDevicesMessage extends Message2 {
    public Device device;
    public int eventType;
    /**
     * Roster set only by the list constructor, with the local device first.
     */
    private ArrayList<Device> devices;

    public RoomDevicesMessage(String s) throws JSONException {
        super((byte) 0);
        JSONObject jsonObject = new JSONObject(s);
        eventType = jsonObject.getInt("type");
        JSONObject jo = jsonObject.optJSONObject("device");
        if (jo != null) {
            device = new Device(jo);
        }
    }

    public RoomDevicesMessage(Device device, int eventType) {
        this.device = device;
        this.eventType = eventType;
    }

    /**
     * Copies the list so the insertion at index 0 does not touch the caller's list, and fixes
     * eventType at 3.
     */
    public RoomDevicesMessage(ArrayList<Device> devices) {
        eventType = 3;
        this.devices = new ArrayList<>(devices);
        this.devices.add(0, Device.createLocal(TheApplication.instance));
    }

    @Override
    public final String toString() {
        return "RoomEventMessage{" +
                "device=" + device +
                ", eventType=" + eventType +
                ", devices=" + devices +
                '}';
    }

    @Override
    public final int getType() {
        return 115;
    }

    @Override
    public final void fillJson(JSONObject json) throws JSONException {
        super.fillJson(json);
        json.put("type", eventType);
        if (device != null) {
            JSONObject jsonObject = new JSONObject();
            device.toJson(jsonObject);
            json.put("device", jsonObject);
        }
        // A null or empty roster writes no "devices" key.
        if (devices != null && devices.size() > 0) {
            JSONArray jsonArray = new JSONArray();
            for (Device d : devices) {
                JSONObject jo = new JSONObject();
                d.toJson(jo);
                jsonArray.put(jo);
            }
            json.put("devices", jsonArray);
        }
    }
}
