/*
 * Sends a room event with one device under type 115, the same type and "type"/"device" keys as
 * RoomDevicesMessage, so the receiver decodes it as a RoomDevicesMessage.
 */
package com.belvoto.transfer.message;

import org.json.JSONException;
import org.json.JSONObject;

public final class RoomEventMessage extends Message2 {
    public Device device;
    public int eventType;

    public RoomEventMessage(Device device, int eventType) {
        this.device = device;
        this.eventType = eventType;
    }

    @Override
    public final String toString() {
        return "RoomEventMessage{" +
                "device=" + device +
                ", eventType=" + eventType +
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
    }
}
