/*
 * Checks whether classes, fields and methods exist, using reflection without throwing. findClass
 * tries a primary class name and then each fallback in turn. isClassPresent reduces that result to
 * a boolean.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public class ReflectionHelper {

    /**
     * Each FOUND constant works out to 1 and each MISSING constant to 0. For example, 0x800
     * rotated right by 11 is 1, so the methods below return true when found and false when
     * missing.
     */
    private static final int CLASS_FOUND = 0x800 >>> 11 | 0x800 << -11;
    private static final int CLASS_MISSING = 0 >>> 7 | 0 << -7;
    private static final int FIELD_FOUND = Integer.reverse(1 << 31);
    private static final int FIELD_MISSING = 0 >>> 19 | 0 << -19;
    private static final int METHOD_FOUND = 0x40 >>> 6 | 0x40 << -6;
    private static final int METHOD_MISSING = 0 >>> 20 | 0 << -20;
    private static final int searchStart = 0;

    public static boolean isClassPresent(String className, String... fallbacks) {
        Class<?> type = findClass(className, fallbacks);

        if (type != null) {
            return CLASS_FOUND != 0;
        } else {
            return CLASS_MISSING != 0;
        }

    }

    public static boolean hasField(Class<?> clz, String fieldName) {
        try {
            // getDeclaredField sees only fields declared on clz itself, not inherited ones.
            clz.getDeclaredField(fieldName);
            return FIELD_FOUND != 0;
        } catch (NoSuchFieldException e) {
            return FIELD_MISSING != 0;
        }
    }

    public static boolean hasMethod(Class<?> clz, String methodName, Class<?>... params) {
        try {
            // Only methods declared directly on clz, with exactly matching parameter types, count
            // as present.
            clz.getDeclaredMethod(methodName, params);
            return METHOD_FOUND != 0;
        } catch (NoSuchMethodException e) {
            return METHOD_MISSING != 0;
        }
    }

    @Nullable

    public static Class<?> findClass(String name, String... fallbacks) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            String[] arr = fallbacks;
            int len = arr.length;
            int cursor = searchStart;

            // Fallbacks are tried in order, and the first one that loads is returned. null results
            // when no name loads, including when there are no fallbacks.
            while (cursor < len) {
                String s = arr[cursor];
                try {
                    return Class.forName(s);
                } catch (ClassNotFoundException | NoClassDefFoundError e2) {
                    cursor++;
                }
            }
        }
        return null;
    }

}
