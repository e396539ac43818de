package com.belvoto.transfer.utils;

import java.lang.reflect.Method;

public final class ReflectionUtils {

    /**
     * Returns null on any failure, which callers cannot tell apart from a real null result.
     */
    public static Object invokeSafely(Method method, Object object, Object... args) {
        Object result = null;
        try {
            method.setAccessible(true);
            result = method.invoke(object, args);
        } catch (Exception e) {
        }
        return result;
    }
}
