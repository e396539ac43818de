/*
 * Announces a device (type 101) together with a version number; read fills in the sender's socket
 * address.
 */
package com.belvoto.transfer.message;

import org.json.JSONException;
import org.json.JSONObject;

public final class NewDeviceMessage extends Message2 {
    /**
     * Hides Message2.device, so read's address assignment lands on this field.
     */
    public Device device;
    public int versionCode;

    public NewDeviceMessage(Device device) {
        this.device = device;
    }

    public NewDeviceMessage(String json) throws JSONException {
        super((byte) 0);
        device = new Device(json);
        JSONObject jo = new JSONObject(json);
        versionCode = jo.getInt("version");
    }

    @Override
    public final void fillJson(JSONObject json) throws JSONException {
        device.toJson(json);
        // Always sends 145, while versionCode holds what a received message carried.
        json.put("version", 145);
    }

    @Override
    public final String toString() {
        return "NewDeviceMessage{" +
                "versionCode=" + versionCode +
                ", mDevice=" + device +
                '}';
    }

    @Override
    public final int getType() {
        return 101;
    }
}
