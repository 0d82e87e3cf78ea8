/*
 * Holds small int constants. Each is computed in the static initializer from a private source
 * field by bit reversal or rotation, then copied into a public final field. The computed values
 * match the field names.
 */
package com.prisarel.antibot;

public final class BitConstants {

    public static final int one;
    private static int otherOneSource;
    public static final int twentyThree;
    private static int zeroSource;
    public static final int zero;
    public static final int reversedZero;
    private static int nineSource;
    private static int twoSource;
    private static int fifteenSource;
    public static final int eight;
    private static int reversedZeroSource;
    public static final int nine;
    private static int elevenSource;
    public static final int otherOne;
    public static final int eleven;
    public static final int two;
    private static int oneSource;
    /**
     * Set by its declaration before the static block runs; reversing 268435456 (bit 28) gives bit
     * 3, which is 8.
     */
    private static int eightSource = Integer.reverse(268435456);
    public static final int fifteen;
    private static int twentyThreeSource;

    static {
        // Integer.reverse moves the sign bit, bit 31, to bit 0, giving 1.
        oneSource = Integer.reverse(Integer.MIN_VALUE);
        zeroSource = (0 >>> 111 | 0 << -111) & ~0;
        reversedZeroSource = Integer.reverse(0);
        twentyThreeSource = Integer.reverse(-402653184);
        nineSource = Integer.reverse(-1879048192);
        // 0x07800000 rotated right by 247 mod 32 = 23 gives 0xF, which is 15; the left shift
        // pushes every set bit out.
        fifteenSource = 125829120 >>> 247 | 125829120 << ~247 + 1;
        twoSource = Integer.reverse(1073741824);
        otherOneSource = Integer.reverse(Integer.MIN_VALUE);
        elevenSource = Integer.reverse(-805306368);
        // The public finals are assigned only after every source is set; eightSource was already
        // set by its own initializer.
        eight = eightSource;
        one = oneSource;
        zero = zeroSource;
        reversedZero = reversedZeroSource;
        twentyThree = twentyThreeSource;
        nine = nineSource;
        fifteen = fifteenSource;
        two = twoSource;
        otherOne = otherOneSource;
        eleven = elevenSource;
    }
}
