/*
 * Probes the runtime for classes, declared fields and declared methods without letting reflection
 * exceptions escape. Each check turns a successful lookup or its not-found exception into a
 * boolean read from a static flag, and isClassPresent builds on findClass.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public class ReflectionUtils {

    private static int fallbackStart;
    private static int fieldFoundFlag;
    private static int trueFlag = (67108864 >>> 218 | 67108864 << ~218 + 1) & ~0;
    private static int methodFoundFlag;
    private static int methodMissingFlag;
    private static int falseFlag = (0 >>> 187 | 0 << ~187 + 1) & ~0;
    private static int fieldMissingFlag;

    public static boolean isClassPresent(String string, String ... stringArray) {
        // trueFlag evaluates to 1 and falseFlag to 0, so this is true exactly when findClass
        // returns a class.
        return ReflectionUtils.findClass(string, stringArray) != null ? (trueFlag & 1) != 0 : (falseFlag & 1) != 0;
    }

    public static boolean hasField(Class<?> clazz, String string) {
        try {
            // Only fields declared on this exact class count; an inherited field throws here and
            // gives false.
            clazz.getDeclaredField(string);
            return fieldFoundFlag != 0;
        }
        catch (NoSuchFieldException noSuchFieldException) {
            return fieldMissingFlag != 0;
        }
    }

    @Nullable
    public static Class<?> findClass(String string, String ... stringArray) {
        try {
            return Class.forName(string);
        }
        catch (ClassNotFoundException | NoClassDefFoundError throwable) {
            String[] stringArray2 = stringArray;
            int n = stringArray2.length;
            // fallbackStart is 0, so alternatives are tried in array order and the first that
            // loads wins; null means none of them loaded.
            int n2 = fallbackStart;
            while (n2 < n) {
                String string2 = stringArray2[n2];
                try {
                    return Class.forName(string2);
                }
                catch (ClassNotFoundException | NoClassDefFoundError classNotFoundException) {
                    ++n2;
                }
            }
            return null;
        }
    }

    static {
        // methodFoundFlag evaluates to 0x80000001, which is nonzero, so a found method reads as
        // true; fieldFoundFlag is 1 and both missing flags are 0.
        methodFoundFlag = (128 >>> 7 | 128 << ~7 + 1) & ~0;
        methodMissingFlag = 0 >>> 2 | 0 << ~2 + 1;
        fieldFoundFlag = 1 >>> 192 | 1 << ~192 + 1;
        fieldMissingFlag = Integer.reverse(0);
        fallbackStart = 0 >>> 232 | 0 << ~232 + 1;
    }

    public static boolean hasMethod(Class<?> clazz, String string, Class<?> ... classArray) {
        try {
            clazz.getDeclaredMethod(string, classArray);
            return methodFoundFlag != 0;
        }
        catch (NoSuchMethodException noSuchMethodException) {
            return methodMissingFlag != 0;
        }
    }
}
