/*
 * Ten public int constants, each copied from a private static computed with rotate-style shifts or
 * Integer.reverse.
 */
package com.prisarel.antibot;

public final class BitConstants5 {

    /**
     * Java masks int shift distances to five bits, so x >>> n | x << -n rotates x right by n mod
     * 32; rotating zero, here and in SHIFT_E, gives 0.
     */
    private static int SHIFT_A = 0 >>> 45 | 0 << -45;
    /**
     * 126 masks to 30 and -126 to 2, so 2^30 shifted right 30 is 1 and shifted left 2 overflows to
     * 0, giving 1.
     */
    private static int SHIFT_B = 1073741824 >>> 126 | 1073741824 << -126;
    /**
     * ~150 + 1 equals -150 in two's complement, the same negated-distance form as the neighbouring
     * lines.
     */
    private static int SHIFT_C = 46137344 >>> 150 | 46137344 << ~150 + 1;
    private static int SHIFT_D = Integer.reverse(-402653184);
    private static int SHIFT_E = (0 >>> 48 | 0 << ~48 + 1) & ~0;
    private static int SHIFT_F = 268435456 >>> 187 | 268435456 << -187;
    /**
     * Integer.reverse mirrors bit order, so the single bit 31 of MIN_VALUE moves to bit 0, giving
     * 1.
     */
    private static int SHIFT_G = Integer.reverse(Integer.MIN_VALUE);
    private static int SHIFT_H = 8388608 >>> 180 | 8388608 << -180;
    private static int SHIFT_I = Integer.reverse(-1879048192);
    private static int SHIFT_J = 503316480 >>> 25 | 503316480 << ~25 + 1;
    /**
     * Static fields initialize in textual order, so each public constant copies its already
     * computed private value.
     */
    public static final int FLAG_BE = SHIFT_A;
    public static final int FLAG_BM = SHIFT_B;
    public static final int FLAG_BI = SHIFT_C;
    public static final int FLAG_BK = SHIFT_D;
    public static final int FLAG_BL = SHIFT_E;
    public static final int FLAG_BN = SHIFT_F;
    public static final int FLAG_BF = SHIFT_G;
    public static final int FLAG_BG = SHIFT_H;
    public static final int FLAG_BH = SHIFT_I;
    public static final int FLAG_BJ = SHIFT_J;
}
