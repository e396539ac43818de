/*
 * Message type 112 with no JSON body or extra data of its own.
 */
package com.belvoto.transfer.message;

public final class HeartBeatMessage extends Message2 {

    @Override
    public final int getType() {
        return 112;
    }

    @Override
    public final String toString() {
        return "HeartBeatMessage";
    }
}
