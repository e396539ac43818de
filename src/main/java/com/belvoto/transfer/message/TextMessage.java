/*
 * Type 113 message carrying text and a sender device. The "content" and "from" keys are written by
 * fillJson and read back by the parsing constructor.
 */
package com.belvoto.transfer.message;

import android.text.TextUtils;

import com.belvoto.transfer.TheApplication;

import org.json.JSONException;
import org.json.JSONObject;

public final class TextMessage extends Message2 {
    public String content;
    public String address;
    /**
     * Filled with the local device by fillJson when still null, so a sent message always carries a
     * sender.
     */
    public Device fromDevice;

    public TextMessage() {

    }

    public TextMessage(String s) throws JSONException {
        super((byte) 0);
        JSONObject jsonObject = new JSONObject(s);
        // A missing "content" key yields an empty string rather than null.
        content = jsonObject.optString("content");
        JSONObject fromJson = jsonObject.optJSONObject("from");
        if (fromJson != null) {
            fromDevice = new Device(fromJson);
        }
    }

    @Override
    public final int getType() {
        return 113;
    }

    @Override
    public final void fillJson(JSONObject json) throws JSONException {
        super.fillJson(json);
        // Empty or null content is omitted, which the receiver reads as an empty string.
        if (!TextUtils.isEmpty(content)) {
            json.put("content", content);
        }
        JSONObject jsonObject = new JSONObject();
        // Assigns the field itself, so the message keeps the local device after being written
        // once.
        if (fromDevice == null) {
            fromDevice = Device.createLocal(TheApplication.instance);
        }
        fromDevice.toJson(jsonObject);
        json.put("from", jsonObject);
    }

    @Override
    public final String toString() {
        return "TextMessage{" +
                "content='" + content + '\'' +
                ", address='" + address + '\'' +
                ", fromDevice=" + fromDevice +
                '}';
    }
}
