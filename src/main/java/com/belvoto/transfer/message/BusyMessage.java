/*
 * Tells the peer it is busy, with an integer code sent under the type key of the JSON body.
 */
package com.belvoto.transfer.message;

import org.json.JSONException;
import org.json.JSONObject;

public final class BusyMessage extends Message2 {
    public int type;

    public BusyMessage(int type) {
        this.type = type;
    }

    /**
     * Throws JSONException when the body has no integer type.
     */
    public BusyMessage(String msg) throws JSONException {
        super((byte) 0);
        JSONObject object = new JSONObject(msg);
        type = object.getInt("type");
    }

    @Override
    public void fillJson(JSONObject json) throws JSONException {
        // Base fields are written first, then type is added to the same object.
        super.fillJson(json);

        json.put("type", type);
    }

    @Override
    public int getType() {
        return 109;
    }

    @Override
    public String toString() {
        return "BusyMessage{" +
                "type=" + type +
                '}';
    }
}
