package com.belvoto.transfer.utils;

import java.lang.reflect.Field;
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

    /**
     * Value of a public field (own or inherited), or null on any failure.
     */
    public static Object getFieldValue(Object object, String name) {
        try {
            Field field = object.getClass().getField(name);
            return field.get(object);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Value of a field declared by the object's own class, whatever its access, or null on any failure.
     */
    public static Object getDeclaredFieldValue(Object object, String name) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (Exception e) {
            return null;
        }
    }
}
