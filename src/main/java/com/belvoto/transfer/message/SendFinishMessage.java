/*
 * Transfer item with no content of its own that always reports itself as not local.
 */
package com.belvoto.transfer.message;

public final class SendFinishMessage extends FileTransferItem {

    @Override
    public final String toString() {
        return "SendFinishMessage{" + "}";
    }

    @Override
    public final boolean isLocal() {
        return false;
    }
}
