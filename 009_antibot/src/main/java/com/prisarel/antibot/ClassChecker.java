package com.prisarel.antibot;

import javax.annotation.Nullable;

public class ClassChecker {
    public static boolean hasClass(String clz, String... alternative) {
        // presentFlag is 1 (2^18 >>> 18, while the << part overflows to 0) and absentFlag is 0. So
        // this returns true exactly when some name loads.
        return findClass(clz, alternative) != null ? (presentFlag & 1) != 0 : (absentFlag & 1) != 0;
    }

    public static boolean hasField(Class<?> clz, String field) {
        try {
            clz.getDeclaredField(field);
            // fieldFlag is Integer.reverse(MIN_VALUE) = 1, and fieldMissingFlag is 0. Only fields
            // declared on clz itself are seen, not inherited ones.
            return fieldFlag != 0;
        } catch (NoSuchFieldException ex) {
            return fieldMissingFlag != 0;
        }
    }

    @Nullable
    public static Class<?> findClass(String clazz, String... alternatives) {
        try {
            return Class.forName(clazz);
        } catch (ClassNotFoundException | NoClassDefFoundError ex) {
            // startIndex is 0, so alternatives are tried in order and the first one that loads
            // wins. Class.forName also initializes the class it loads.
            for (int i = startIndex; i < alternatives.length; i++) {
                String alternative = alternatives[i];
                try {
                    return Class.forName(alternative);
                } catch (ClassNotFoundException | NoClassDefFoundError ignored) {
                }
            }
        }
        return null;
    }

    public static boolean hasMethod(Class<?> clz, String field, Class<?>... params) {
        try {
            // Only declared methods whose parameter types match exactly are found.
            clz.getDeclaredMethod(field, params);
            return methodFlag != 0;
        } catch (NoSuchMethodException ignored) {
            return methodMissingFlag != 0;
        }
    }

    private static int presentFlag = (262144 >>> 50 | 262144 << ~50 + 1) & ~0;
    private static int absentFlag = (0 >>> 90 | 0 << ~(90 | ~0)) & ~1;
    private static int fieldFlag = Integer.reverse(Integer.MIN_VALUE);
    private static int fieldMissingFlag = (0 >>> 1 | 0 << ~1 + 1) & ~0;
    private static int methodFlag = Integer.reverse(Integer.MIN_VALUE);
    private static int methodMissingFlag = (0 >>> 56 | 0 << ~(56 | ~0)) & ~0;
    private static int startIndex = (0 >>> 168 | 0 << ~(168 | ~0)) & ~0;
}
