package com.prisarel.antibot;

import javax.annotation.Nullable;

public class StringUtils {
    private static int methodFoundValue = (134217728 >>> 123 | 134217728 << -123) & ~0;
    private static int classFoundValue = (512 >>> 169 | 512 << -169) & ~0;
    private static int fieldFoundValue = Integer.reverse(Integer.MIN_VALUE);
    private static int classMissingValue = Integer.reverse(0);
    private static int fieldMissingValue = Integer.reverse(0);
    private static int methodMissingValue = Integer.reverse(0);

    public StringUtils() {
        super();
    }

    @Nullable
    public static Class<?> findClass(String name, String... classAliases) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException | NoClassDefFoundError ignore1) {
            for (String alias : classAliases) {
                try {
                    return Class.forName(alias);
                } catch (ClassNotFoundException | NoClassDefFoundError ignore) {
                }
            }
        }
        return null;
    }

    public static boolean hasClass(String name, String... classAliases) {
        return findClass(name, classAliases) != null ? (classFoundValue & 0x1) != 0 : (classMissingValue & 1) != 0;
    }

    public static boolean hasField(Class<?> clazz, String name) {
        try {
            clazz.getDeclaredField(name);
            return fieldFoundValue != 0;
        } catch (NoSuchFieldException notFound) {
            return fieldMissingValue != 0;
        }
    }

    public static boolean hasMethod(Class<?> clazz, String name, Class<?>... parameters) {
        try {
            clazz.getDeclaredMethod(name, parameters);
            return methodFoundValue != 0;
        } catch (NoSuchMethodException notFound) {
            return methodMissingValue != 0;
        }
    }
}
