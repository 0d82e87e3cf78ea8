/*
 * Probes the runtime for classes, declared fields and declared methods without letting lookup
 * failures escape. Each boolean result comes from a BitFlags value set once in the static block.
 * isClassPresent builds on findClass, which tries a primary class name and then each fallback in
 * order.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public class ReflectionUtils {

    private static int fieldFoundResult;
    private static int startIndex;
    private static int fieldMissingResult;
    private static int classMissingResult;
    private static int methodMissingResult;
    private static int methodFoundResult;

    // these expressions evaluate to 1, 0, 1, 0, 1, 0 and 0
    static {
        // A Java int shift uses only the low five bits of its distance, so 133 acts as 5 and 32
        // >>> 5 is 1, while -133 acts as 27 and 32 << 27 overflows to 0.
        BitFlags.classFoundResult = (32 >>> 133 | 32 << -133) & ~0;
        BitFlags.classMissingResult = Integer.reverse(0);
        BitFlags.methodFoundResult = Integer.reverse(Integer.MIN_VALUE);
        BitFlags.methodMissingResult = Integer.reverse(0);
        BitFlags.fieldFoundResult = Integer.reverse(Integer.MIN_VALUE);
        BitFlags.fieldMissingResult = (0 >>> 139 | 0 << ~139 + 1) & ~0;
        BitFlags.startIndex = Integer.reverse(0);
    }

    public static boolean isClassPresent(String name, String... fallbacks) {
        Class<?> dummyClass = findClass(name, fallbacks);
        // With the flags set as above, this returns true when any of the names loads and false
        // when none does.
        return dummyClass != null ? (BitFlags.classFoundResult & 1) != 0 : (BitFlags.classMissingResult & 1) != 0;
    }

    @Nullable
    public static Class<?> findClass(String name, String... fallbacks) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            // startIndex is 0, so every fallback is tried in order and the first one that loads
            // wins. An empty fallback array goes straight to the null return.
            for (int i = BitFlags.startIndex; i < fallbacks.length; i++) {
                try {
                    return Class.forName(fallbacks[i]);
                } catch (ClassNotFoundException | NoClassDefFoundError e2) {
                    // ignore
                }
            }
        }

        return null;
    }

    public static boolean hasField(Class<?> dummyClass, String name) {
        try {
            // getDeclaredField looks only at fields declared by this class itself, not inherited
            // ones; a null class throws NullPointerException.
            dummyClass.getDeclaredField(name);
            return BitFlags.fieldFoundResult != 0x00;
        } catch (NoSuchFieldException e) {
            // ignore
        }

        return BitFlags.fieldMissingResult != 0x00;
    }

    public static boolean hasMethod(Class<?> dummyClass, String name, Class<?>... parameterTypes) {
        try {
            dummyClass.getDeclaredMethod(name, parameterTypes);
            return BitFlags.methodFoundResult != 0x00;
        } catch (NoSuchMethodException e) {
            // ignore
        }

        return BitFlags.methodMissingResult != 0x00;
    }

}
