/*
 * Publishes ten int flags, each copied in the static initializer from a private working field that
 * is set by rotating or bit-reversing a literal. Callers read only the public final fields. The
 * private fields are intermediate values, and class initialization runs their assignments before
 * any flag can be read.
 */
package com.prisarel.antibot;

public final class Codes {

    public static final int flagFirst;
    public static final int flagSecond;
    public static final int flagThird;
    public static final int flagFourth;
    public static final int flagFifth;
    public static final int flagSixth;
    public static final int flagSeventh;
    public static final int flagHighest;
    public static final int flagEighth;
    public static final int flagLowest;
    /**
     * Java keeps only the low five bits of an int shift count, so >>> 73 shifts by 9 and << ~73 +
     * 1 (that is, << -73) shifts by 23. Together they rotate the literal right by 9, and & ~0
     * leaves the result unchanged.
     */
    private static int bitFirst = (5632 >>> 73 | 5632 << ~73 + 1) & ~0;
    private static int bitHigh;
    private static int bitLowest;
    private static int bitSixth;
    private static int bitSecond = 536870912 >>> 28 | 536870912 << -28;
    private static int bitFourth;
    private static int bitFifth;
    private static int bitThird;
    private static int bitEighth;
    private static int bitSeventh;

    static {
        // Integer.reverse mirrors the bit order, so the sign bit of MIN_VALUE moves to bit 0 and
        // bitHigh becomes 1.
        bitHigh = Integer.reverse(Integer.MIN_VALUE);
        bitFourth = (122880 >>> 237 | 122880 << -237) & ~0;
        bitFifth = 0 >>> 66 | 0 << ~66 + 1;
        bitThird = Integer.reverse(268435456);
        bitSeventh = Integer.reverse(Integer.MIN_VALUE);
        bitSixth = Integer.reverse(-1879048192);
        bitEighth = Integer.reverse(-402653184);
        bitLowest = Integer.reverse(0);
        // The pairs do not always line up by name: flagSixth takes bitHigh and flagHighest takes
        // bitSixth.
        flagFirst = bitFirst;
        flagSecond = bitSecond;
        flagSixth = bitHigh;
        flagFourth = bitFourth;
        flagFifth = bitFifth;
        flagThird = bitThird;
        flagSeventh = bitSeventh;
        flagHighest = bitSixth;
        flagEighth = bitEighth;
        flagLowest = bitLowest;
    }
}
