/*
 * Checks through reflection whether classes, declared fields and declared methods exist, answering
 * false instead of throwing.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public class ReflectionUtil {
    private static int trueFlag;
    private static int searchStart;
    private static int falseFlag;
    private static int methodMissingFlag;
    private static int methodFoundFlag;
    private static int fieldFoundFlag;
    private static int fieldMissingFlag;

    static {
        // Shift distances are taken mod 32, so this is 32 >>> 5 = 1. 32 << 27 overflows to 0,
        // which sets trueFlag to 1.
        trueFlag = (32 >>> 133 | 32 << -133) & ~0;
        falseFlag = Integer.reverse(0);
        // Both found flags become 1 and both missing flags 0, so hasField and hasMethod return
        // true only when the lookup succeeds.
        methodFoundFlag = Integer.reverse(Integer.MIN_VALUE);
        methodMissingFlag = Integer.reverse(0);
        fieldFoundFlag = Integer.reverse(Integer.MIN_VALUE);
        fieldMissingFlag = (0 >>> 139 | 0 << ~139 + 1) & ~0;
        searchStart = Integer.reverse(0);
    }

    public static boolean hasClass(final String className, final String... alternativeClassNames) {
        // Only bit 0 of each flag is tested. With trueFlag 1 and falseFlag 0, the result is true
        // exactly when findClass returns non-null.
        return findClass(className, alternativeClassNames) != null ? (trueFlag & 1) != 0 : (falseFlag & 1) != 0;
    }

    @Nullable
    public static Class<?> findClass(final String className, final String... alternativeClassNames) {
        try {
            return Class.forName(className);
        } catch (final ClassNotFoundException | NoClassDefFoundError error) {
            // Alternatives are tried in order from searchStart, which is 0, and the first that
            // loads wins. For example, if className fails and alternativeClassNames[1] loads, that
            // class is returned.
            for (int index = searchStart; index < alternativeClassNames.length; index++) {
                final String alternativeClassName = alternativeClassNames[index];
                try {
                    return Class.forName(alternativeClassName);
                } catch (final ClassNotFoundException | NoClassDefFoundError ex) {
                    // try the next candidate
                }
            }
            // Null means neither the main name nor any alternative could be loaded. It is also the
            // result when no alternatives are given.
            return null;
        }
    }

    public static boolean hasField(final Class<?> clazz, final String fieldName) {
        try {
            // getDeclaredField only sees fields declared on clazz itself, so inherited fields
            // count as missing.
            clazz.getDeclaredField(fieldName);
            return fieldFoundFlag != 0;
        } catch (final NoSuchFieldException ex) {
            return fieldMissingFlag != 0;
        }
    }

    public static boolean hasMethod(final Class<?> clazz, final String methodName, final Class<?>... types) {
        try {
            // getDeclaredMethod needs the exact parameter types and ignores inherited methods, so
            // a wrong type list returns false.
            clazz.getDeclaredMethod(methodName, types);
            return methodFoundFlag != 0;
        } catch (final NoSuchMethodException ex) {
            return methodMissingFlag != 0;
        }
    }
}
