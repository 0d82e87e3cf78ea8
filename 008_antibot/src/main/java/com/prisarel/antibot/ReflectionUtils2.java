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
        // Found maps to true and missing maps to false, and the check methods rely on this.
        ReflectionResults.classFoundResult = 1;
        ReflectionResults.classMissingResult = 0;
        ReflectionResults.methodFoundResult = 1;
        ReflectionResults.methodMissingResult = 0;
        ReflectionResults.fieldFoundResult = 1;
        ReflectionResults.fieldMissingResult = 0;
        ReflectionResults.searchStartIndex = 0;
    }

    @Nullable
    public static Class<?> isClassPresent(String primary, String... fallbacks) {
        try {
            return Class.forName(primary);
        } catch (ClassNotFoundException | NoClassDefFoundError ignored) {
            for (int i = ReflectionResults.searchStartIndex, n = fallbacks.length; i < n; i++) {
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
        try {
            // Only fields declared on cls itself are checked, and inherited fields are not found.
            cls.getDeclaredField(name);
            return ReflectionResults.fieldFoundResult != 0;
        } catch (NoSuchFieldException ignored) {
            return (ReflectionResults.fieldMissingResult & 0xFFFFFFFF) != 0;
        }
    }

    public static boolean hasMethod(Class<?> cls, String name, Class<?>... params) {
        try {
            // Only methods declared on cls are checked, and params must match exactly.
            cls.getDeclaredMethod(name, params);
            return ReflectionResults.methodFoundResult != 0;
        } catch (NoSuchMethodException ignored) {
            return (ReflectionResults.methodMissingResult & 0xFFFFFFFF) != 0;
        }
    }
}
