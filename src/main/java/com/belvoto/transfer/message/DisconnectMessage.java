/*
 * Payload-free Message2 whose only content is type code 104 and a fixed log name.
 */
package com.belvoto.transfer.message;

public final class DisconnectMessage extends Message2 {

    @Override
    public final int getType () {
        return 104;
    }

    @Override
    public final String toString () {
        return "DisconnectMessage";
    }
}
