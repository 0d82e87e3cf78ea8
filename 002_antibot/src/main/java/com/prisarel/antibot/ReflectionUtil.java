/*
 * Answers presence checks: whether a class itself declares a named field or method, and whether
 * any of several class names can be loaded. Each boolean result comes from a constant set in the
 * static initializer rather than from a literal. findClass tries the primary name first, then each
 * fallback in order, and returns the first class that loads.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public class ReflectionUtil {
    private static final int fieldFoundResult;
    private static final int fieldMissingResult;
    private static final int methodFoundResult;
    private static final int methodMissingResult;
    private static final int classFoundFlag;
    private static final int classMissingFlag;

    /**
     * getDeclaredField sees only fields declared by clazz itself, not inherited ones. Since
     * fieldFoundResult is 1 and fieldMissingResult is 0, this returns true exactly when the field
     * exists.
     */
    public static boolean hasField(Class<?> clazz, String fieldName) {
        try {
            clazz.getDeclaredField(fieldName);
            return fieldFoundResult != 0;
        } catch (NoSuchFieldException e) {
            return fieldMissingResult != 0;
        }
    }

    /**
     * A match needs the exact parameter types, and inherited methods are not seen.
     */
    public static boolean hasMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
        try {
            clazz.getDeclaredMethod(methodName, parameterTypes);
            return methodFoundResult != 0;
        } catch (NoSuchMethodException e) {
            return methodMissingResult != 0;
        }
    }

    public static boolean hasClass(
            String className,
            String... fallbackClassNames) {

        // The & 1 reads the low bit, which is 1 for classFoundFlag and 0 for classMissingFlag.
        return findClass(className, fallbackClassNames) != null
                ? (classFoundFlag & 1) != 0
                : (classMissingFlag & 1) != 0;
    }

    @Nullable
    public static Class<?> findClass(
            String className,
            String... fallbackClassNames) {

        try {
            return Class.forName(className);
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            // NoClassDefFoundError is caught too, so a class that fails to load counts as missing.
            // The method returns null when every name fails, including when there are no
            // fallbacks.
            for (String fallbackClass : fallbackClassNames) {
                try {
                    return Class.forName(fallbackClass);
                } catch (ClassNotFoundException | NoClassDefFoundError e1) {
                }
            }
        }

        return null;
    }

    static {
        // Reversing Integer.MIN_VALUE gives 1 and reversing 0 gives 0. Shifts by 240 and -240 act
        // as 16, which rotates 65536 right to 1, and 76 acts as 12, which rotates 4096 to 1.
        methodFoundResult = Integer.reverse(Integer.MIN_VALUE);
        methodMissingResult = Integer.reverse(0);
        fieldMissingResult = Integer.reverse(0);
        classFoundFlag = 65536 >>> 240 | 65536 << -240;
        classMissingFlag = (0 >>> 225 | 0 << -225) & ~0;
        fieldFoundResult = 4096 >>> 76 | 4096 << -76;
    }
}
