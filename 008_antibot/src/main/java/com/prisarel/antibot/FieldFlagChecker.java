/*
 * Answers two reflection questions, whether a class can be found under a primary name or one of
 * its fallbacks and whether a class declares a named field, and turns each outcome into a boolean
 * through result values held in ReflectionUtils2, which the static block sets when the class
 * loads.
 */
package com.prisarel.antibot;

public class FieldFlagChecker {

    private static int fieldFoundState;
    private static int defaultState;
    private static int classMissingState;
    private static int falseState;
    private static int trueState;
    private static int classFoundState;

    // Sets the result values that the checks below read.
    static {
        ReflectionUtils2.classFoundResult = (32 >>> 133 | 32 << -133) & ~0;
        ReflectionUtils2.classMissingResult = Integer.reverse(0);
        ReflectionUtils2.trueFlag = Integer.reverse(Integer.MIN_VALUE);
        ReflectionUtils2.falseFlag = Integer.reverse(0);
        ReflectionUtils2.fieldFoundResult = Integer.reverse(Integer.MIN_VALUE);
        ReflectionUtils2.fieldMissingResult = (0 >>> 139 | 0 << ~139 + 1) & ~0;
        ReflectionUtils2.defaultFlag = Integer.reverse(0);
    }

    public static boolean isFlagSet(String primary, String... fallbacks) {
        // Only the lowest bit of the chosen value counts, and which value is chosen depends only
        // on whether findClass returned non-null.
        return ReflectionUtils2.findClass(primary, fallbacks) != null
                ? (ReflectionUtils2.classFoundResult & 1) != 0 : (ReflectionUtils2.classMissingResult & 1) != 0;
    }

    public static boolean hasField(Class<?> clazz, String fieldName) {
        try {
            // getDeclaredField sees only fields declared on clazz itself, not inherited ones; the
            // Field is discarded, so only success or NoSuchFieldException decides the result.
            clazz.getDeclaredField(fieldName);
            return ReflectionUtils2.fieldFoundResult != 0;
        } catch (NoSuchFieldException e) {
            return ReflectionUtils2.fieldMissingResult != 0;
        }
    }
}
