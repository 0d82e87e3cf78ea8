/*
 * Publishes ten int constants whose values are worked out by bit operations in the static block
 * and then copied into public finals. Because those finals are assigned in a static block rather
 * than by constant expressions, they are not compile-time constants: other classes read them at
 * run time instead of inlining them, and they are only set once this class initializes.
 */
package com.prisarel.antibot;

public final class FlagConstants2 {

    public static final int ZERO;
    public static final int ONE;
    public static final int ELEVEN;
    public static final int TWENTY_THREE;
    public static final int OTHER_ZERO;
    public static final int TWO;
    public static final int OTHER_ONE;
    public static final int EIGHT;
    public static final int NINE;
    public static final int FIFTEEN;

    private static int zeroValue;
    private static int oneValue;
    private static int elevenValue;
    private static int twentyThreeValue;
    private static int otherZeroValue;
    private static int twoValue;
    private static int otherOneValue;
    private static int eightValue;
    private static int nineValue;
    private static int fifteenValue;

    static {
        // The form x >>> n | x << -n rotates x right by n bits; Java keeps only the low five bits
        // of an int shift count, so counts above 31 act modulo 32, and the ~n + 1 used in later
        // lines equals -n.
        zeroValue = 0 >>> 45 | 0 << -45;
        oneValue = 1073741824 >>> 126 | 1073741824 << -126;
        elevenValue = 46137344 >>> 150 | 46137344 << ~150 + 1;
        // Integer.reverse mirrors the bit order, swapping bit 0 with bit 31, bit 1 with bit 30,
        // and so on.
        twentyThreeValue = Integer.reverse(-402653184);
        // Masking with ~0, which is all ones, leaves the rotated value unchanged.
        otherZeroValue = (0 >>> 48 | 0 << ~48 + 1) & ~0;
        twoValue = 268435456 >>> 187 | 268435456 << -187;
        otherOneValue = Integer.reverse(Integer.MIN_VALUE);
        eightValue = 8388608 >>> 180 | 8388608 << -180;
        nineValue = Integer.reverse(-1879048192);
        fifteenValue = 503316480 >>> 25 | 503316480 << ~25 + 1;
        // These copies must come after every private value is computed, since each public final
        // can be assigned only once.
        ZERO = zeroValue;
        ONE = oneValue;
        ELEVEN = elevenValue;
        TWENTY_THREE = twentyThreeValue;
        OTHER_ZERO = otherZeroValue;
        TWO = twoValue;
        OTHER_ONE = otherOneValue;
        EIGHT = eightValue;
        NINE = nineValue;
        FIFTEEN = fifteenValue;
    }

}
