package com.belvoto.transfer.utils;

/**
 * Stores the event's Integer as textChannelPort; a null would throw on unboxing.
 */
public final class ChannelPortCallback extends BaseCallback {
    final DeviceRoomManager manager;

    public ChannelPortCallback(DeviceRoomManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onEvent(Object port) {
        this.manager.textChannelPort = (Integer) port;
    }
}
