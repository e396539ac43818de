/*
 * Payload-free Message2 whose only content is type code 111 and a fixed log name.
 */
package com.belvoto.transfer.message;

public final class ExitRequestMessage extends Message2 {

    @Override
    public final int getType () {
        return 111;
    }

    @Override
    public final String toString () {
        return "ExitRequestMessage";
    }
}
