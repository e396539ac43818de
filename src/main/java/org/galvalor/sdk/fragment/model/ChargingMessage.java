package org.galvalor.sdk.fragment.model;

/**
 * One arc of the lock screen: its label, its value in percent and its warning threshold.
 */
public final class ChargingMessage {
    public String label;
    public int progress;
    public int threshold;
}
