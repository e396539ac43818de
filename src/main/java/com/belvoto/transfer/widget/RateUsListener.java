/*
 * Base listener whose onRate does nothing unless overridden.
 */
package com.belvoto.transfer.widget;

/**
 * 点击了打分按钮
 *
 */
public class RateUsListener {
    public void onRate() {}
}
