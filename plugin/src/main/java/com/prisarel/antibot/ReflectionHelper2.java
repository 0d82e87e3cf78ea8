package com.prisarel.antibot;

import javax.annotation.Nullable;

/**
 * Utility methods for working with reflection-based field, method, and class lookups.
 */
public class ReflectionHelper2 {

    private static int fieldFound;
    private static int startIndex;
    private static int fieldMissing;
    private static int zero;
    private static int methodMissing;
    private static int methodFound;
    private static int one;

    static {
        ReflectionHelper2.one = (32 >>> 133 | 32 << -133) & ~0;
        ReflectionHelper2.zero = Integer.reverse(0);
        ReflectionHelper2.methodFound = Integer.reverse(Integer.MIN_VALUE);
        ReflectionHelper2.methodMissing = Integer.reverse(0);
        ReflectionHelper2.fieldFound = Integer.reverse(Integer.MIN_VALUE);
        ReflectionHelper2.fieldMissing = (0 >>> 139 | 0 << ~139 + 1) & ~0;
        ReflectionHelper2.startIndex = Integer.reverse(0);
    }

    /**
     * Attempts to load a class by name, then tries each fallback alias on failure.
     *
     * @param primaryName the primary class name to attempt loading
     * @param fallbackNames alternate class names to try if the primary fails
     * @return the loaded Class, or null if not found
     */
    @Nullable
    public static Class<?> loadClass(String primaryName, String... fallbackNames) {
        try {
            return Class.forName(primaryName);
        } catch (ClassNotFoundException | NoClassDefFoundError ignored) {
            for (int i = ReflectionHelper2.startIndex; i < fallbackNames.length; i++) {
                String alias = fallbackNames[i];
                try {
                    return Class.forName(alias);
                } catch (ClassNotFoundException | NoClassDefFoundError retry) {
                    // continue trying other names
                }
            }
            return null;
        }
    }

    /**
     * Checks whether a declared field exists on the given class.
     *
     * @param target the class to inspect
     * @param fieldName the name of the field to look for
     * @return true if the field is declared, false otherwise
     */
    public static boolean hasField(Class<?> target, String fieldName) {
        try {
            target.getDeclaredField(fieldName);
            return ReflectionHelper2.fieldFound != 0;
        } catch (NoSuchFieldException missing) {
            return ReflectionHelper2.fieldMissing != 0;
        }
    }

    /**
     * Checks whether a declared method exists on the given class.
     *
     * @param target the class to inspect
     * @param methodName the name of the method to look for
     * @param argTypes the expected parameter types of the method
     * @return true if the method is declared, false otherwise
     */
    public static boolean hasMethod(Class<?> target, String methodName, Class<?>... argTypes) {
        try {
            target.getDeclaredMethod(methodName, argTypes);
            return ReflectionHelper2.methodFound != 0;
        } catch (NoSuchMethodException missing) {
            return ReflectionHelper2.methodMissing != 0;
        }
    }

}
