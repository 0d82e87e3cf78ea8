/*
 * Answers reflective presence checks. findClass loads a name or one of its fallbacks.
 * isClassPresent, hasField and hasMethod turn each lookup outcome into a boolean read from static
 * result fields that the static block sets, so changing those fields changes every answer.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public class BitFlags {

    static int fieldFoundResult;
    static int searchStartIndex;
    static int fieldMissingResult;
    static int classMissingResult;
    static int methodMissingResult;
    static int methodFoundResult;
    static int classFoundResult = (32 >>> 133 | 32 << -133) & ~0;

    static {
        // Integer.reverse(0) is 0 and Integer.reverse(Integer.MIN_VALUE) is 1. So the class and
        // method missing results and the search start are 0, and the found results for methods and
        // fields are 1; any shift of 0 is 0, so fieldMissingResult is 0 too.
        BitFlags.classMissingResult = Integer.reverse(0);
        BitFlags.methodFoundResult = Integer.reverse(Integer.MIN_VALUE);
        BitFlags.methodMissingResult = Integer.reverse(0);
        BitFlags.fieldFoundResult = Integer.reverse(Integer.MIN_VALUE);
        BitFlags.fieldMissingResult = (0 >>> 139 | 0 << ~139 + 1) & ~0;
        BitFlags.searchStartIndex = Integer.reverse(0);
    }

    public static boolean isClassPresent(String className, String ... fallbackNames) {
        // Only the low bit of the chosen field decides the answer.
        return BitFlags.findClass(className, fallbackNames) != null ? (BitFlags.classFoundResult & 1) != 0 : (BitFlags.classMissingResult & 1) != 0;
    }

    // Tries the primary name first, then each fallback name in order
    @Nullable
    public static Class<?> findClass(String className, String ... fallbackNames) {
        try {
            // Class.forName also initializes the class it loads; NoClassDefFoundError is caught as
            // well, so a class whose dependencies fail to load counts as absent.
            return Class.forName(className);
        } catch (ClassNotFoundException | NoClassDefFoundError err) {
            String[] names = fallbackNames;
            // Fallbacks are tried from searchStartIndex, which is 0; an empty array goes straight
            // to null.
            int idx = BitFlags.searchStartIndex;
            while (idx < names.length) {
                String name = names[idx];
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException | NoClassDefFoundError ignored) {
                    ++idx;
                }
            }

            return null;
        }
    }

    public static boolean hasField(Class<?> clazz, String fieldName) {
        try {
            // getDeclaredField sees only fields declared on clazz itself, not inherited ones.
            clazz.getDeclaredField(fieldName);
            return fieldFoundResult != 0;
        } catch (NoSuchFieldException e) {
            return fieldMissingResult != 0;
        }
    }

    public static boolean hasMethod(Class<?> clazz, String methodName, Class<?> ... params) {
        try {
            // params must match the declared parameter types exactly; inherited methods are not
            // found.
            clazz.getDeclaredMethod(methodName, params);
            return methodFoundResult != 0;
        } catch (NoSuchMethodException e) {
            return methodMissingResult != 0;
        }
    }
}
