/*
 * Base class whose start and stop hooks do nothing until overridden.
 */
package com.belvoto.transfer.utils;

public abstract class ActionHandler {

    public void onStart() {
    }

    public void onStop() {
    }

}
