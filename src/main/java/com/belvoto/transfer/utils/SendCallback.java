package com.belvoto.transfer.utils;

/**
 * Told when a message could not be written to a device's text channel.
 */
public interface SendCallback {
    void onFailed();
}
