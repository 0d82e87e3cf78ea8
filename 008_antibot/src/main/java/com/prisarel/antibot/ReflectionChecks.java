/*
 * Checks whether a named class, a declared field or a declared method exists; each boolean is read
 * from a BitFlags value picked by the found or missing branch rather than written as a literal.
 */
package com.prisarel.antibot;

public class ReflectionChecks {

    private static int fieldFoundFlag;
    private static int anyFoundFlag;
    private static int anyMissingFlag;
    private static int methodMissingFlag;
    private static int methodFoundFlag;
    private static int fieldMissingFlag;
    public static boolean containsAny(String className, String... methodNames) {
        return BitFlags.findClass(className, methodNames) != null ? (BitFlags.classFoundResult & 1) != 0 : (BitFlags.classMissingResult & 1) != 0;
    }
    /**
     * getDeclaredField sees only fields declared on clazz itself, not inherited ones, and
     * getDeclaredMethod in hasMethod behaves the same way.
     */
    public static boolean hasField(Class<?> clazz, String name) {
        try {
            clazz.getDeclaredField(name);
            return BitFlags.fieldFoundResult != 0;
        } catch (NoSuchFieldException e) {
            return BitFlags.fieldMissingResult != 0;
        }
    }
    public static boolean hasMethod(Class<?> clazz, String methodName, Class<?>... params) {
        try {
            clazz.getDeclaredMethod(methodName, params);
            return BitFlags.methodFoundResult != 0;
        } catch (NoSuchMethodException e) {
            return BitFlags.methodMissingResult != 0;
        }
    }
}
