/*
 * Announces the total amount of data a receiver should prepare for, carried as a single size field
 * in the JSON body.
 */
package com.belvoto.transfer.message;

import org.json.JSONException;
import org.json.JSONObject;

public final class BeReadyReceiveMessage extends Message2 {
    /**
     * Stays 0 when the body has no size key, since optLong returns 0 there; the no-arg constructor
     * also leaves it 0.
     */
    private long totalSize; // 总数据量

    public BeReadyReceiveMessage() {

    }

    public BeReadyReceiveMessage(String jsonMsg) throws JSONException {
        super((byte) 0);
        JSONObject object = new JSONObject(jsonMsg);
        totalSize = object.optLong("size");
    }

    @Override
    public void fillJson(JSONObject json) throws JSONException {
        json.put("size", totalSize);
    }

    @Override
    public int getType() {
        return 105;
    }

    @Override
    public String toString() {
        return "BeReadyReceiveMessage{" +
                "mNeedReceiveTotalSize=" + totalSize +
                '}';
    }
}
