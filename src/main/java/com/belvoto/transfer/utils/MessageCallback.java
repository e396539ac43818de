/*
 * Callback type whose subclasses receive each string message through onMessage.
 */
package com.belvoto.transfer.utils;

public abstract class MessageCallback {
	abstract public void onMessage(String message);
}
