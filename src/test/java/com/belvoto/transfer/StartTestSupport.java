package com.belvoto.transfer;

import java.lang.reflect.Field;

import common.util.Throttle;

/**
 * Test support for the start area: Throttle lets one click through per 500 ms of real time, so
 * tests that click several views in a row reset it before each click.
 */
public final class StartTestSupport {

    private StartTestSupport() {
    }

    public static void allowNextClick() {
        try {
            Field lastTime = Throttle.class.getDeclaredField("lastTime");
            lastTime.setAccessible(true);
            lastTime.setLong(null, 0L);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
