/*
 * Event callback whose onEvent does nothing; subclasses override it to react.
 */
package com.belvoto.transfer.utils;

public class BaseCallback {

    public void onEvent(Object object) {
    }
}
