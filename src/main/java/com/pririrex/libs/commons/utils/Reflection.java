package com.pririrex.libs.commons.utils;

import java.lang.reflect.Method;

/**
 * Reflection utilities.
 */
public final class Reflection {

    private Reflection() {}

    /**
     * Calls a method declared by {@code cls}, which may be private.
     *
     * @return the method's result, or {@code null} when it can't be called.
     */
    public static Object callDeclaredMethod(String methodName, Class<?> cls, Object receiver, Class<?>[] paramTypes,
                                            Object... args) {
        try {
            Method method = cls.getDeclaredMethod(methodName, paramTypes);
            method.setAccessible(true);
            return method.invoke(receiver, args);
        } catch (Exception e) {
            return null;
        }
    }

}
