/*
 * Maps each CheckType constant, by its ordinal, to an int code for use in switches. Class
 * initialization first computes the codes in the fields, then the static block copies them into
 * codesByType.
 */
package com.prisarel.antibot;

class CheckCodes {

    /**
     * Each expression x >>> n | x << -n rotates x right by n mod 32; ~n + 1 equals -n in two's
     * complement.
     */
    private static int firstCode = 1073741824 >>> 61 | 1073741824 << ~61 + 1;
    private static int secondCode = 48 >>> 164 | 48 << ~164 + 1;
    private static int thirdCode = Integer.MIN_VALUE >>> 125 | Integer.MIN_VALUE << -125;
    /**
     * Integer.reverse reverses the bit order of its argument.
     */
    private static int fourthCode = Integer.reverse(-1610612736);
    private static int fifthCode = 786432 >>> 81 | 786432 << -81;
    private static int sixthCode = 14680064 >>> 245 | 14680064 << -245;
    private static int seventhCode = Integer.reverse(268435456);
    private static int eighthCode = 18874368 >>> 149 | 18874368 << ~149 + 1;
    private static int defaultCode = Integer.reverse(Integer.MIN_VALUE);

    // Switch index for each CheckType constant, by ordinal
    static final int[] codesByType;

    static {
        // The array is sized from values(), so every ordinal is in range. The fields above are
        // already set here because static initializers run in source order.
        codesByType = new int[CheckType.values().length];
        // A NoSuchFieldError arises if the CheckType loaded at run time lacks that constant.
        // Catching it skips the constant, leaves its slot at 0, and lets the remaining assignments
        // run.
        try {
            codesByType[CheckType.DEFAULT.ordinal()] = defaultCode;
        } catch (NoSuchFieldError e) {}
        try {
            codesByType[CheckType.FIRST.ordinal()] = firstCode;
        } catch (NoSuchFieldError e) {}
        try {
            codesByType[CheckType.SECOND.ordinal()] = secondCode;
        } catch (NoSuchFieldError e) {}
        try {
            codesByType[CheckType.THIRD.ordinal()] = thirdCode;
        } catch (NoSuchFieldError e) {}
        try {
            codesByType[CheckType.FOURTH.ordinal()] = fourthCode;
        } catch (NoSuchFieldError e) {}
        try {
            codesByType[CheckType.FIFTH.ordinal()] = fifthCode;
        } catch (NoSuchFieldError e) {}
        try {
            codesByType[CheckType.SIXTH.ordinal()] = sixthCode;
        } catch (NoSuchFieldError e) {}
        try {
            codesByType[CheckType.SEVENTH.ordinal()] = seventhCode;
        } catch (NoSuchFieldError e) {}
        try {
            codesByType[CheckType.EIGHTH.ordinal()] = eighthCode;
        } catch (NoSuchFieldError e) {}
    }

}
