package org.galvalor.sdk.utils;

import java.lang.reflect.Method;

/**
 * Reflection helpers (hidden framework methods).
 */
public final class FileUtils {

    public static Method getMethod(Class<?> cls, String name, Class<?>[] types) {
        try {
            Method method = cls.getMethod(name, types);
            method.setAccessible(true);
            return method;
        } catch (Throwable e) {
            return null;
        }
    }

    public static Object invoke(Object target, Method method, Object... args) throws Exception {
        return method.invoke(target, args);
    }
}
