/*
 * Static helpers that test at runtime whether classes, declared fields and declared methods exist.
 * They turn lookup failures into null or false instead of exceptions, and classExists is built on
 * findFirstClass.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public class ReflectionProbe {

    @Nullable
    public static Class<?> findFirstClass(String primary, String... alternatives) {
        try {
            return Class.forName(primary);
        } catch (ClassNotFoundException | NoClassDefFoundError ignored) {
            for (String alt : alternatives) {
                try {
                    return Class.forName(alt);
                } catch (ClassNotFoundException | NoClassDefFoundError ignoredAgain) {
                }
            }
        }
        return null;
    }

    /**
     * Only fields declared on clazz itself count; inherited fields report false.
     */
    public static boolean hasDeclaredField(Class<?> clazz, String name) {
        try {
            clazz.getDeclaredField(name);
            return true;
        } catch (NoSuchFieldException ignored) {
            return false;
        }
    }

    /**
     * Matches on the exact parameter types given; methods declared only in a superclass report
     * false.
     */
    public static boolean hasDeclaredMethod(Class<?> clazz, String name, Class<?>... params) {
        try {
            clazz.getDeclaredMethod(name, params);
            return true;
        } catch (NoSuchMethodException ignored) {
            return false;
        }
    }

    public static boolean classExists(String primary, String... alternatives) {
        return findFirstClass(primary, alternatives) != null;
    }
}
