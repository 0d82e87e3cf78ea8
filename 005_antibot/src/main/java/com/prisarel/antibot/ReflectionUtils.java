/*
 * Static helpers that probe whether classes, methods and fields exist at run time. Lookups that
 * fail are caught and turned into a null or false-style result, so callers can branch on what the
 * running platform provides.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public class ReflectionUtils {

    private static int fallbackIndex = (256 >>> 72) | (256 << -72);

    @Nullable
    public static Class<?> forNameAny(String fallback, String... names) {
        // The fallback name is always tried first; the other names are tried in order only if it
        // fails. The first one that loads is returned, or null if none does.
        try {
            Class<?> vanillaClass = Class.forName(fallback);
            return vanillaClass;
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            for (String name : names) {
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException | NoClassDefFoundError e1) {}
            }
        }
        return null;
    }

    public static boolean isClassPresent(String fallback, String... names) {
        Class<?> clazz = forNameAny(fallback, names);
        if (clazz == null) {
            // The returned boolean comes from the low bit of a static flag, chosen by whether any
            // class loaded.
            return (classNotFoundFlag & 1) != 0;
        }
        return (fallbackIndex & 1) != 0;
    }

    public static boolean hasMethod(Class<?> clazz, String method, Class<?>... parameters) {
        try {
            // getDeclaredMethod finds only methods declared directly on clazz, including private
            // ones; inherited methods count as missing.
            clazz.getDeclaredMethod(method, parameters);
            return methodFoundFlag != 0;
        } catch (NoSuchMethodException e) {
            return methodMissingFlag != 0;
        }
    }

    public static boolean hasField(Class<?> clazz, String field) {
        try {
            // Like hasMethod, this sees only fields declared on clazz itself, not inherited ones.
            clazz.getDeclaredField(field);
            return fieldFoundFlag != 0;
        } catch (NoSuchFieldException e) {
            return fieldMissingFlag != 0;
        }
    }

    private static int classNotFoundFlag = Integer.reverse(0);

    private static int methodFoundFlag = Integer.reverse(Integer.MIN_VALUE);

    private static int methodMissingFlag = (0 >>> 14) | (0 << -14);

    private static int fieldFoundFlag = Integer.reverse(Integer.MIN_VALUE);

    private static int fieldMissingFlag = (0 >>> 177) | (0 << -177);

    private static int fallbackStart = Integer.reverse(0);
}
