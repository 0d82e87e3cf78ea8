/*
 * Holds public integer constants, each computed once at class initialisation from a bit reversal
 * or from two shifts combined with OR.
 */
package com.prisarel.antibot;

public class BitFlags {

    public static final int FLAG_B = Integer.reverse(-738197504);

    public static final int FLAG_C = Integer.reverse(-1073741824);

    public static final int FLAG_D = Integer.reverse(536870912);

    /**
     * Java keeps only the low five bits of an int shift count, so 84 shifts by 20 and ~84 + 1
     * (that is -84) shifts by 12; because 20 + 12 = 32, the two halves together rotate the value
     * right by 20.
     */
    public static final int FLAG_A = 0x600000 >>> 84 | 0x600000 << ~84 + 1;

    /**
     * ANDing with ~0 uses a mask of all ones, so the rotation passes through unchanged.
     */
    public static final int FLAG_E = (0x800000 >>> 182 | 0x800000 << ~182 + 1) & ~0;

    public static final int FLAG_F = 18 >>> 160 | 18 << ~160 + 1;

    public static final int FLAG_G = Integer.reverse(-2147483648);

    public static final int FLAG_H = Integer.reverse(1476395008);

    public static final int FLAG_I = Integer.reverse(1409286144);

    public static final int FLAG_J = Integer.reverse(-520093696);

    public static final int FLAG_K = Integer.reverse(-1879048192);

    public static final int FLAG_L = Integer.reverse(-1296039936);

    /**
     * Here 44 masks to 12 and -44 masks to 20, so the value is rotated right by 12.
     */
    public static final int FLAG_M = 12288 >>> 44 | 12288 << -44;

    public static final int FLAG_N = (0x35e00000 >>> 244 | 0x35e00000 << -244) & ~0;
}
