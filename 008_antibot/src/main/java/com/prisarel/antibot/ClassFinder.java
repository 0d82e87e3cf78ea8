package com.prisarel.antibot;

import javax.annotation.Nullable;

/**
 * Utility class to detect the presence of classes and fields.
 */
public class ClassFinder {
    private static int searchStart;
    private static int fieldFound;
    private static int classFound;
    private static int fieldMissing;
    private static int methodFound;

    private static int classMissing;

    static {
        // These flags drive hasClass and ClassMemberChecker: found maps to true, missing to false,
        // and fallbacks are scanned from index 0. They take these values once ClassFinder is
        // initialized.
        ReflectionUtils2.classFoundResult = 1;
        ReflectionUtils2.classMissingResult = 0;
        ReflectionUtils2.methodFoundResult = 1;
        ReflectionUtils2.methodMissingResult = 0;
        ReflectionUtils2.fieldFoundResult = 1;
        ReflectionUtils2.fieldMissingResult = 0;
        ReflectionUtils2.fallbackStartIndex = 0;
    }

    /**
     * Check if a class (or any of the provided fallbacks) exist on the classpath.
     *
     * @param expectedClass  the expected fully qualified class name
     * @param alternatives  fallback class names if the main class was not found
     * @return {@code true} if the main class (or one of the fallbacks) could be found
     */
    public static boolean hasClass(String expectedClass, String ... alternatives) {
        Class<?> foundClass = ReflectionUtils2.findClass(expectedClass, alternatives);
        boolean has = foundClass != null;
        // Only the low bit of the stored flag decides the result.
        return has ? (ReflectionUtils2.classFoundResult & 1) != 0 : (ReflectionUtils2.classMissingResult & 1) != 0;
    }

    /**
     * Check if the specified class declares a field with the provided name.
     *
     * @param clazz  the class to inspect
     * @param fieldName  the field name
     * @return {@code true} when the field exists
     */
    public static boolean hasField(Class<?> clazz, String fieldName) {
        try {
            clazz.getDeclaredField(fieldName);
            return ReflectionUtils2.fieldFoundResult != 0;
        }
        catch (NoSuchFieldException ignored) {
            return ReflectionUtils2.fieldMissingResult != 0;
        }
    }

    /**
     * Find a class by fully-qualified name or fallbacks. Returns {@code null} when
     * none of the provided names can be resolved.
     */
    @Nullable
    public static Class<?> findClass(String className, String ... fallbackClasses) {
        try {
            // Class.forName also initializes the loaded class, so its static initializers run
            // here.
            return Class.forName(className);
        }
        catch (ClassNotFoundException | NoClassDefFoundError ignored) {
            int length = fallbackClasses.length;
            // Fallbacks are tried in order and the first that loads is returned; an empty array
            // falls straight through to null.
            for (int i = ReflectionUtils2.fallbackStartIndex; i < length; i++) {
                try {
                    return Class.forName(fallbackClasses[i]);
                }
                catch (ClassNotFoundException | NoClassDefFoundError ignored1) {
                }
            }
        }
        return null;
    }
}
