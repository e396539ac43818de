/*
 * Type 116 message that carries a request type, a list of package names and optional sender and
 * target devices as JSON.
 */
package com.belvoto.transfer.message;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RequestApkMessage extends Message2 {
    public int type;
    public ArrayList<String> requestPackageNames = new ArrayList<>();
    public Device fromDevice;
    public Device toDevice;

    /**
     * Defaults the request type to 3 and leaves both devices null.
     */
    public RequestApkMessage() {
        type = 3;
    }

    public RequestApkMessage(int type, Device fromDevice, Device toDevice) {
        this.type = type;
        this.fromDevice = fromDevice;
        this.toDevice = toDevice;
    }

    /**
     * Takes the caller's list as is, without copying; a null list is tolerated because fillJson
     * checks for it.
     */
    public RequestApkMessage(int type, Device fromDevice, Device toDevice, ArrayList<String> packageNames) {
        this(type, fromDevice, toDevice);
        requestPackageNames = packageNames;
    }

    /**
     * Only "type" is required; a missing "data", "from" or "to" leaves the list empty or the
     * device null. Each array entry is stored through toString, so non-string entries become their
     * text form.
     */
    public RequestApkMessage(String s) throws JSONException {
        super((byte) 0);
        JSONObject jsonObject = new JSONObject(s);
        type = jsonObject.getInt("type");
        JSONArray array = jsonObject.optJSONArray("data");
        if (array != null) {
            int length = array.length();
            for (int i = 0; i < length; i++) {
                requestPackageNames.add(array.get(i).toString());
            }
        }
        JSONObject fromJson = jsonObject.optJSONObject("from");
        if (fromJson != null) {
            fromDevice = new Device(fromJson);
        }
        JSONObject toJson = jsonObject.optJSONObject("to");
        if (toJson != null) {
            toDevice = new Device(toJson);
        }
    }

    @Override
    public final int getType() {
        return 116;
    }

    @Override
    public final void fillJson(JSONObject json) throws JSONException {
        super.fillJson(json);
        json.put("type", type);
        // A null or empty list writes no "data" key, which the parsing constructor reads back as
        // an empty list.
        if (requestPackageNames != null && requestPackageNames.size() > 0) {
            JSONArray array = new JSONArray();
            for (String pn : requestPackageNames) {
                array.put(pn);
            }
            json.put("data", array);
        }
        if (fromDevice != null) {
            JSONObject jsonObject = new JSONObject();
            fromDevice.toJson(jsonObject);
            json.put("from", jsonObject);
        }
        if (toDevice != null) {
            JSONObject jsonObject = new JSONObject();
            toDevice.toJson(jsonObject);
            json.put("to", jsonObject);
        }
    }

    @Override
    public final String toString() {
        return "RequestApkMessage{" +
                "type=" + type +
                ", requestAppPackageNames=" + requestPackageNames +
                ", fromDevice=" + fromDevice +
                ", toDevice=" + toDevice +
                '}';
    }
}
