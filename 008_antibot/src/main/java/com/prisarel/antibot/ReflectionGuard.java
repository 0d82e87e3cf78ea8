/*
 * Checks for classes, declared fields and declared methods, and turns each found or missing
 * outcome into a boolean read from the matching BitFlags value.
 */
package com.prisarel.antibot;

public class ReflectionGuard {
    public static boolean isFlagged(String className, String... alternatives) {
        // Only bit 0 of the chosen flag counts, so a flag of 3 gives true and 2 gives false.
        return BitFlags.findClass(className, alternatives) != null ? (BitFlags.classFoundResult & 1) != 0 : (BitFlags.classMissingResult & 1) != 0;
    }

    public static boolean hasField(Class<?> type, String name) {
        try {
            // getDeclaredField and getDeclaredMethod look only at members declared on this exact
            // class, not inherited ones.
            type.getDeclaredField(name);
            return BitFlags.fieldFoundResult != 0;
        }
        catch (NoSuchFieldException e) {
            return BitFlags.fieldMissingResult != 0;
        }
    }

    public static boolean hasMethod(Class<?> type, String name, Class<?> ... parameterTypes) {
        try {
            type.getDeclaredMethod(name, parameterTypes);
            return BitFlags.methodFoundResult != 0;
        }
        catch (NoSuchMethodException e) {
            return BitFlags.methodMissingResult != 0;
        }
    }
}
