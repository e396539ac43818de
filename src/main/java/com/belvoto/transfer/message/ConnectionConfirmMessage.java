/*
 * Confirms a connection and carries no body; the SocketClient constructor binds the message to
 * that connection through setConnection.
 */
package com.belvoto.transfer.message;

import com.belvoto.transfer.network.SocketClient;

public final class ConnectionConfirmMessage extends Message2 {
    public ConnectionConfirmMessage() {

    }

    public ConnectionConfirmMessage(SocketClient socketClient) {
        setConnection(socketClient);
    }

    @Override
    public int getType() {
        return 110;
    }

    @Override
    public String toString() {
        return "ConnectionConfirmMessage{}";
    }
}
