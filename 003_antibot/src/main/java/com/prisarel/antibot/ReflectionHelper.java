/*
 * Checks by name whether classes, fields and methods exist, using reflection and turning lookup
 * failures into null or false instead of exceptions; the static block sets the int flags that the
 * boolean results are read from.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public class ReflectionHelper {

    // class / field / method mask constants
    private static int classFlag = ((1024 * 32768) >>> 89 | (1024 * 32768) << ~89 + 1) & ~0;
    private static int fieldFoundFlag;
    private static int fieldMissingFlag;
    private static int fallbackIndex;
    private static int methodFoundFlag;
    private static int classMissingFlag = Integer.reverse(0);
    private static int methodMissingFlag;

    static {
        methodFoundFlag = Integer.reverse(0x80000000);
        methodMissingFlag = Integer.reverse(0);

        // Shift distances are taken mod 32, so this is a rotation: 256>>>8 is 1 and 256<<24
        // overflows to 0, giving 1.
        fieldMissingFlag = ((1 << 8) >>> (136) | (1 << 8) << (-136)) & (~0);

        fieldFoundFlag = Integer.reverse(0);
        // Zero, so the loop tries every fallback name.
        fallbackIndex = Integer.reverse(0);

    }

    // try each ClassName
    @Nullable
    public static Class<?> loadFirstClass(String currentClassLoader, String... classLoader) {
        try {
            // Fallback names are tried only when this first name fails to load; null comes back
            // when none loads.
            return Class.forName(currentClassLoader);
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            for (int i = fallbackIndex; i < classLoader.length; i++) {
                String s = classLoader[i];
                try {
                    return Class.forName(s);
                } catch (ClassNotFoundException | NoClassDefFoundError t) {
                }
            }
        }
        return null;
    }

    public static boolean hasField(Class<?> user2, String currentDimension) {
        try {
            // getDeclaredField sees only fields declared on this class, not inherited ones.
            user2.getDeclaredField(currentDimension);
            // fieldMissingFlag is 1, so a found field gives true; fieldFoundFlag is 0, so a miss
            // gives false.
            return fieldMissingFlag != 0;
        } catch (NoSuchFieldException e) {
            return (fieldFoundFlag) != 0;
        }
    }

    public static boolean hasMethod(Class<?> level, String currentDimension, Class<?>... deviceWorldChat) {
        try {
            level.getDeclaredMethod(currentDimension, deviceWorldChat);
            // methodFoundFlag reverses to 1, so a declared method gives true and a miss gives
            // false.
            return (methodFoundFlag) != 0;
        } catch (NoSuchMethodException e) {
            return ((methodMissingFlag)) != 0;
        }
    }

    public static boolean isClassAvailable(String currentClassLoader, String... classLoader) {
        // classFlag rotates 2^25 by 25 to 1, so this is true exactly when some name loads.
        return (loadFirstClass(currentClassLoader, classLoader) != null) ? (classFlag & 1) != 0 : (classMissingFlag & 1) != 0;
    }

}
