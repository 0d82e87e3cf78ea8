/*
 * Probes at run time for classes, declared fields and declared methods, and reports presence as a
 * nullable Class or a boolean instead of throwing.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public class ReflectionUtils2 {
    private static int classFoundResult;
    private static int classMissingResult;
    private static int methodFoundResult;
    private static int methodMissingResult;
    private static int fieldFoundResult;
    private static int fieldMissingResult;
    private static int searchStartIndex;

    static {
        // Found flags are 1 and missing flags are 0, so hasField and hasMethod return true exactly
        // when the lookup succeeds.
        ReflectionUtils2.classFoundResult = 1;
        ReflectionUtils2.classMissingResult = 0;
        ReflectionUtils2.methodFoundResult = 1;
        ReflectionUtils2.methodMissingResult = 0;
        ReflectionUtils2.fieldFoundResult = 1;
        ReflectionUtils2.fieldMissingResult = 0;
        ReflectionUtils2.searchStartIndex = 0;
    }

    @Nullable
    public static Class<?> isClassPresent(String primary, String... fallbacks) {
        // Class.forName both loads and initializes the class it finds. NoClassDefFoundError is
        // caught too, so a class that exists but cannot link counts as absent.
        try {
            return Class.forName(primary);
        } catch (ClassNotFoundException | NoClassDefFoundError ignored) {
            // Fallbacks are tried in the given order and the first one that loads wins. When none
            // are given or none load, null is returned.
            for (int i = ReflectionUtils2.searchStartIndex, n = fallbacks.length; i < n; i++) {
                String fb = fallbacks[i];
                try {
                    return Class.forName(fb);
                } catch (ClassNotFoundException | NoClassDefFoundError ignored2) {
                }
            }
        }
        return null;
    }

    public static boolean hasField(Class<?> cls, String name) {
        // getDeclaredField sees fields of any access level declared on cls itself, but not
        // inherited ones.
        try {
            cls.getDeclaredField(name);
            return ReflectionUtils2.fieldFoundResult != 0;
        } catch (NoSuchFieldException ignored) {
            return (ReflectionUtils2.fieldMissingResult & 0xFFFFFFFF) != 0;
        }
    }

    public static boolean hasMethod(Class<?> cls, String name, Class<?>... params) {
        try {
            // The parameter types must match exactly, and inherited methods are not found.
            cls.getDeclaredMethod(name, params);
            return ReflectionUtils2.methodFoundResult != 0;
        } catch (NoSuchMethodException ignored) {
            return (ReflectionUtils2.methodMissingResult & 0xFFFFFFFF) != 0;
        }
    }
}
