/*
 * Answers two reflective lookups: whether a class resolves through BitFlags.findClass, and whether
 * a class declares a given method. Each outcome is mapped to a flag value held in BitFlags.
 */
package com.prisarel.antibot;

public class ReflectionUtil2 {
    private static int countF;
    private static int countD;
    private static int countC;

    private static int countG;

    private static int countE;

    public static boolean hasMethodFlag(String className, String... superTypes) {
        if (BitFlags.findClass(className, superTypes) != null) {
            // Only the lowest bit of the stored result decides the answer, so 3 gives true and 2
            // gives false.
            return ((BitFlags.classFoundResult & 1) != 0);
        }
        return ((BitFlags.classMissingResult & 1) != 0);
    }

    public static boolean hasDeclaredMethod(Class<?> clazz, String name, Class<?>... params) {
        try {
            // getDeclaredMethod finds methods of any access declared on clazz itself, not
            // inherited ones, and matches parameter types exactly.
            clazz.getDeclaredMethod(name, params);
            return (BitFlags.methodFoundResult != 0);
        } catch (NoSuchMethodException ex) {
            return (BitFlags.methodMissingResult != 0);
        }
    }
}
