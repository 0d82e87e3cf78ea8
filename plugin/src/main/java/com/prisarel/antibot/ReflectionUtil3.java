/*
 * Reports whether a class declares a named field or method, turning the not-found exception into
 * false.
 */
package com.prisarel.antibot;

public class ReflectionUtil3 {

    public static boolean hasField(Class<?> clazz, String fieldName) {
        try {
            clazz.getDeclaredField(fieldName);
            return true;
        } catch (NoSuchFieldException ex) {
            return false;
        }
    }

    /**
     * The parameter types must match exactly; an inherited method returns false.
     */
    public static boolean hasMethod(Class<?> clazz, String method, Class<?>... params) {
        try {
            clazz.getDeclaredMethod(method, params);
            return true;
        } catch (NoSuchMethodException ex) {
            return false;
        }
    }
}
