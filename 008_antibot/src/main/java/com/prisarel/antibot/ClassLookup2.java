/*
 * Loads classes by name with fallbacks and checks for declared fields, answering through result
 * values held in BitFlags, which the static block sets before first use.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public class ClassLookup2 {

    // Initializes the shared result flags and the fallback search start index
    static {
        BitFlags.classFoundResult = 1;
        BitFlags.classMissingResult = 0;
        BitFlags.presentResult = 1;
        BitFlags.absentResult = 0;
        BitFlags.fieldFoundResult = 1;
        BitFlags.fieldMissingResult = 0;
        BitFlags.searchStartIndex = 0;
    }

    /**
     * With the static block's values this returns true exactly when BitFlags.findClass finds a
     * class. It calls BitFlags.findClass, not the method below.
     */
    public static boolean isAvailable(String className, String... possibleBy) {
        if (BitFlags.findClass(className, possibleBy) != null ? (BitFlags.classFoundResult & 1) != 0 : (BitFlags.classMissingResult & 1) != 0) {
            return true;
        }
        return false;
    }

    @Nullable
    public static Class<?> findClass(String className, String... possibleBy) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException | NoClassDefFoundError ignored) {
        }
        for (int index = BitFlags.searchStartIndex; index < possibleBy.length; index++) {
            String by = possibleBy[index];
            try {
                return Class.forName(by);
            } catch (ClassNotFoundException | NoClassDefFoundError ignored) {
            }
        }
        return null;
    }

    public static boolean hasField(Class<?> clazz, String name) {
        try {
            // getDeclaredField sees only fields declared on this exact class, not inherited ones.
            clazz.getDeclaredField(name);
            return BitFlags.fieldFoundResult != 0;
        } catch (NoSuchFieldException ignored) {
            return BitFlags.fieldMissingResult != 0;
        }
    }

}
