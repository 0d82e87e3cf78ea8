/*
 * Holds ten public int flag constants, each copied in the static block from a private field
 * computed by rotating a literal or by Integer.reverse. Java runs static initializers in textual
 * order, so the mask fields are computed before the block reads them; moving the block above their
 * declarations would leave every flag at zero.
 */
package com.prisarel.antibot;

public final class BitMasks {

    public static final int FLAG_BX;
    public static final int FLAG_BV;
    public static final int FLAG_BY;
    public static final int FLAG_BU;
    public static final int FLAG_BW;
    public static final int FLAG_BP;
    public static final int FLAG_BT;
    public static final int FLAG_BS;
    public static final int FLAG_BR;
    public static final int FLAG_BQ;

    /**
     * The ~n + 1 term equals -n, and an int shift uses only the low five bits of its count, so
     * each pair is a right rotation by n; for 512 rotated by 9, 512 >>> 9 is 1 and 512 << 23
     * overflows to 0, giving 1. The trailing & ~0 leaves the value unchanged.
     */
    private static int maskA = (512 >>> 0x9 | 512 << ~0x9 + 1) & ~0;
    private static int maskB = (184 >>> 0x3 | 184 << ~0x3 + 1) & ~0;
    private static int maskC = (1048576 >>> 0x13 | 1048576 << ~0x13 + 1);
    private static int maskD = (960 >>> 0x86 | 960 << ~0x86 + 1) & ~0;
    private static int maskE = (0 >>> 0x27 | 0 << ~0x27 + 1);
    private static int maskF = (Integer.reverse(0));
    private static int maskG = (738197504 >>> 0xfa | 738197504 << ~0xfa + 1);
    private static int maskH = (Integer.reverse(-1879048192));
    private static int maskI = (Integer.reverse(268435456));
    private static int maskJ = (Integer.reverse(Integer.MIN_VALUE));

    static {
        FLAG_BX = maskA;
        FLAG_BV = maskB;
        FLAG_BY = maskC;
        FLAG_BU = maskD;
        FLAG_BW = maskE;
        FLAG_BP = maskF;
        FLAG_BT = maskG;
        FLAG_BS = maskH;
        FLAG_BR = maskI;
        FLAG_BQ = maskJ;
    }
}
