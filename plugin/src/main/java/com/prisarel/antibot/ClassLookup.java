/*
 * Reflection helpers that probe for a class by name, falling back through alternative names, and
 * for a method declared on a class. isClassAvailable builds on findClass. The booleans from
 * isClassAvailable and hasMethod are read from static int fields set once in the static
 * initializer, not from literals.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public class ClassLookup {

    private static int classFoundResult;
    private static int classMissingResult;
    private static int methodFoundResult;
    private static int methodMissingResult;
    private static int flagE;
    private static int flagF;
    private static int flagG;

    static {
        classFoundResult = (32 >>> 133 | 32 << -133) & ~0;
        classMissingResult = Integer.reverse(0);
        methodFoundResult = Integer.reverse(Integer.MIN_VALUE);
        methodMissingResult = Integer.reverse(0);
        flagE = Integer.reverse(Integer.MIN_VALUE);
        flagF = (0 >>> 139 | 0 << ~139 + 1) & ~0;
        flagG = Integer.reverse(0);
    }

    /**
     * Check if a class is available (either primary or alternatives).
     */
    public static boolean isClassAvailable(String primaryClass, String... alternatives) {
        // The class-loading outcome only picks which field is read; the answer is that field's
        // lowest bit.
        Class<?> clazz = findClass(primaryClass, alternatives);
        return clazz != null ? (classFoundResult & 1) != 0 : (classMissingResult & 1) != 0;
    }

    /**
     * Find a class by name, trying primary first, then alternatives.
     */
    @Nullable
    public static Class<?> findClass(String primaryClass, String... alternatives) {
        try {
            // Class.forName also initializes the loaded class, so a successful probe runs its
            // static initializers, and an ExceptionInInitializerError is not caught here.
            return Class.forName(primaryClass);
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            // Try alternatives
            for (String name : alternatives) {
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException | NoClassDefFoundError ignored) {
                    // continue
                }
            }
            return null;
        }
    }

    /**
     * Check if a method exists on a class.
     */
    public static boolean hasMethod(Class<?> clazz, String methodName, Class<?>... paramTypes) {
        try {
            // getDeclaredMethod sees only methods declared on clazz itself, not inherited ones,
            // and the parameter types must match exactly.
            clazz.getDeclaredMethod(methodName, paramTypes);
            // This is a non-zero test on the whole field, unlike the low-bit test in
            // isClassAvailable.
            return methodFoundResult != 0;
        } catch (NoSuchMethodException e) {
            return methodMissingResult != 0;
        }
    }
}
