/*
 * Reflection helpers that look up classes by a primary name with ordered fallbacks, and test a
 * single class for its own fields and methods. Class lookups return the loaded class or null, and
 * the presence checks turn a lookup hit or miss into a boolean.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

/**
 * Reflection helpers that check whether classes, fields and methods exist.
 */
public class ClassPresenceChecker {

    /**
     * Each found/missing pair is tested with != 0 or & 1, so a value of 1 means true and 0 means
     * false.
     */
    private static int classFoundResult;
    private static int classMissingResult;
    private static int methodFoundResult;
    private static int methodMissingResult;
    private static int fieldFoundResult;
    private static int fieldMissingResult;
    private static int searchStartIndex;

    static {
        classFoundResult = 0x00000001;
        classMissingResult = 0x00000000;
        methodFoundResult = 0x00000001;
        methodMissingResult = 0x00000000;
        fieldFoundResult = 0x00000001;
        fieldMissingResult = 0x00000000;
        searchStartIndex = 0x00000000;
    }

    /**
     * True exactly when findClass returns a class: a hit gives 1 & 1 != 0, which is true; a miss
     * gives 0 & 1 != 0, which is false.
     */
    public static boolean isClassPresent(String className, String... alternateNames) {
        return (findClass(className, alternateNames) != null) ?
                ((classFoundResult & 0x00000001) != 0) : ((classMissingResult & 0x00000001) != 0);
    }

    @Nullable
    public static Class<?> findClass(String className, String... alternateNames) {
        // NoClassDefFoundError is caught as well, so a class whose dependencies fail to link
        // counts as absent.
        try {
            // Class.forName also initializes the class, so its static initializers run on a hit.
            return Class.forName(className);
        } catch (ClassNotFoundException | NoClassDefFoundError ignored) {
            // Try alternate class names
            for (int i = searchStartIndex, len = alternateNames.length; i < len; i++) {
                try {
                    // Alternates are tried only after the primary name fails, in array order from
                    // index 0. The first that loads wins, and an empty array goes straight to
                    // null.
                    return Class.forName(alternateNames[i]);
                } catch (ClassNotFoundException | NoClassDefFoundError alt) {
                    // Continue checking
                }
            }
            return null;
        }
    }

    /**
     * Checks if a class has a specific declared field.
     */
    public static boolean hasField(Class<?> clazz, String fieldName) {
        try {
            // getDeclaredField sees only fields declared on clazz itself, not inherited ones.
            clazz.getDeclaredField(fieldName);
            return fieldFoundResult != 0;
        } catch (NoSuchFieldException ignored) {
            return fieldMissingResult != 0;
        }
    }

    /**
     * Checks if a class has a specific declared method.
     */
    public static boolean hasMethod(Class<?> clazz, String methodName, Class<?>... params) {
        try {
            // Parameter types must match the declaration exactly, and passing none looks up the
            // no-argument overload; inherited methods are not found.
            clazz.getDeclaredMethod(methodName, params);
            return methodFoundResult != 0;
        } catch (NoSuchMethodException ignored) {
            return methodMissingResult != 0;
        }
    }
}
