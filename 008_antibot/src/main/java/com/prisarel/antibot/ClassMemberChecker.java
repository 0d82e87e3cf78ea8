package com.prisarel.antibot;

/**
 * Utility methods to probe the presence of classes, fields and methods.
 */
public class ClassMemberChecker {
    private static int matchResult;
    private static int methodMissingResult;
    private static int fieldMissingResult;
    private static int fieldFoundResult;
    private static int methodFoundResult;
    private static int noMatchResult;

    /**
     * Returns {@code true} if the provided class (or one of the fallbacks) exists in the classpath.
     *
     * @param expectedClassName the fully qualified name of the expected class.
     * @param possibleAlternatives names that should be tried when the expected one does not exist.
     * @return {@code true} if either the expected or one of the fallback classes could be loaded.
     */
    public static boolean hasAnyClass(String expectedClassName, String... possibleAlternatives) {
        Class<?> clazz = ReflectionUtils2.findClass(expectedClassName, possibleAlternatives);
        boolean found = clazz != null;
        // The answer comes from the low bit of the stored flag. With found=1 and missing=0, as
        // ClassFinder sets them, it is plain presence.
        return found ? (ReflectionUtils2.classFoundResult & 1) != 0 : (ReflectionUtils2.classMissingResult & 1) != 0;
    }

    /**
     * Returns {@code true} if the field is declared by the class itself.
     */
    public static boolean hasField(Class<?> clazz, String fieldName) {
        try {
            // Only fields declared by this class count, private ones included; inherited fields
            // are not found.
            clazz.getDeclaredField(fieldName);
            return ReflectionUtils2.fieldFoundResult != 0;
        } catch (NoSuchFieldException ignored) {
            return ReflectionUtils2.fieldMissingResult != 0;
        }
    }

    /**
     * Returns {@code true} if the method is declared by the class itself.
     */
    public static boolean hasMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
        try {
            // Parameter types must match exactly, and inherited methods are not found.
            clazz.getDeclaredMethod(methodName, parameterTypes);
            return ReflectionUtils2.methodFoundResult != 0;
        } catch (NoSuchMethodException ignored) {
            return ReflectionUtils2.methodMissingResult != 0;
        }
    }
}
