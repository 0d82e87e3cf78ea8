/*
 * Probes for classes, declared methods and declared fields by name, turning lookup exceptions into
 * null or boolean results. The static ints work out to 0 or 1, set the start index of the
 * alternatives loop and choose each boolean result.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public class ReflectionUtil {

    private static int classMissingValue = Integer.reverse(0);
    /**
     * Java masks int shift distances to five bits, so >>> 86 shifts by 22 and << -86 by 10.
     * 1<<22>>>22 is 1, while 1<<22<<10 overflows to 0, giving 1.
     */
    private static int classFoundValue = (1 << 22 >>> 86 | 1 << 22 << -86) & -1;
    /**
     * Both shifts act on 0, so this is 0.
     */
    private static int methodMissingValue = (0 >>> 66 | 0 << -66) & -1;
    /**
     * Reversing Integer.MIN_VALUE gives 1.
     */
    private static int methodFoundValue = Integer.reverse(-2147483648);
    private static int fieldMissingValue = (0 >>> 240 | 0 << -240) & -1;
    /**
     * Same pattern as classFoundValue: 90 masks to 26 and -90 to 6, giving 1 | 0 = 1.
     */
    private static int fieldFoundValue = (1 << 26 >>> 90 | 1 << 26 << -90) & -1;
    /**
     * 0, so the search starts at the first alternative.
     */
    private static int searchStartIndex = Integer.reverse(0);

    @Nullable
    public static Class<?> forName(String name, String... alternatives) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            String[] names = alternatives;
            int length = names.length;
            int index = searchStartIndex;

            // Alternatives are tried in the order given and the first that loads wins. If none
            // load, the result is null.
            while(index < length) {
                String alternative = names[index];

                try {
                    return Class.forName(alternative);
                } catch (ClassNotFoundException | NoClassDefFoundError ignored) {
                    ++index;
                }
            }

            return null;
        }
    }

    public static boolean isClassAvailable(String name, String... alternatives) {
        // With classFoundValue 1 and classMissingValue 0, this is true exactly when a class was
        // found.
        return forName(name, alternatives) != null ? (classFoundValue & 1) != 0 : (classMissingValue & 1) != 0;
    }

    public static boolean hasMethod(Class<?> type, String name, Class<?>... parameterTypes) {
        try {
            // getDeclaredMethod sees only methods declared on type itself, not inherited ones, and
            // the parameter types must match exactly.
            type.getDeclaredMethod(name, parameterTypes);
            return methodFoundValue != 0;
        } catch (NoSuchMethodException e) {
            return methodMissingValue != 0;
        }
    }

    public static boolean hasField(Class<?> type, String name) {
        try {
            // Only fields declared directly on type are found; inherited fields report false.
            type.getDeclaredField(name);
            return fieldFoundValue != 0;
        } catch (NoSuchFieldException e) {
            return fieldMissingValue != 0;
        }
    }
}
