/*
 * Checks what the running class loader can see: a class or one of its fallback names, a declared
 * field, or a declared method. Callers get a boolean, or a class or null, instead of catching
 * reflection exceptions. hasClass builds on findClass, which tries names in a fixed order.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

public class ClassLoaderAccess {

    private static final int CLASS_FOUND = 1;
    private static final int CLASS_MISSING = 0;
    private static final int METHOD_FOUND = 1;
    private static final int METHOD_MISSING = 0;
    private static final int FIELD_FOUND = 1;
    private static final int FIELD_MISSING = 0;

    /**
     * Looks only at fields declared on clazz itself, not inherited ones. A NoSuchFieldException
     * gives false.
     */
    public static boolean hasField( Class<?> clazz, String fieldName ) {
        try {
            clazz.getDeclaredField( fieldName );
            return ClassLoaderAccess.FIELD_FOUND != 0;
        } catch ( NoSuchFieldException e ) {
            return ClassLoaderAccess.FIELD_MISSING != 0;
        }
    }

    public static boolean hasClass( String className, String... backupNames ) {
        Class<?> targetClazz = findClass( className, backupNames );
        return targetClazz != null ? ( ClassLoaderAccess.CLASS_FOUND & 1 ) != 0 : ( ClassLoaderAccess.CLASS_MISSING & 1 ) != 0;
    }

    /**
     * Uses the same declared-only rule as hasField. parameterTypes must match exactly, so an
     * overload with other parameter types counts as missing.
     */
    public static boolean hasMethod( Class<?> clazz, String methodName, Class<?>... parameterTypes ) {
        try {
            clazz.getDeclaredMethod( methodName, parameterTypes );
            return ClassLoaderAccess.METHOD_FOUND != 0;
        } catch ( NoSuchMethodException e ) {
            return ClassLoaderAccess.METHOD_MISSING != 0;
        }
    }

    /**
     * Tries className first, then each backup name in array order, and returns the first class
     * that loads. Returns null when none load, including when no backup names are given.
     */
    @Nullable
    public static Class<?> findClass( String className, String... backupNames ) {
        try {
            return Class.forName( className );
        } catch ( ClassNotFoundException | NoClassDefFoundError e ) {
            for ( String backupName : backupNames ) {
                try {
                    return Class.forName( backupName );
                } catch ( ClassNotFoundException | NoClassDefFoundError ignored ) {
                }
            }
            return null;
        }
    }

}
