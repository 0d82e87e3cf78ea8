/*
 * Exposes small int constants computed once in the static initializer, each public field copying a
 * private one. Shift counts are taken mod 32, so for BIT_H, 8388608 (2^23) >>> 180 shifts by 20
 * giving 8, while << -180 shifts by 12 and overflows to 0, leaving 8.
 */
package com.prisarel.antibot;

public final class IntConstants {
    public static final int BIT_H;
    private static int rawH;
    public static final int BIT_C;
    private static int rawC;
    private static int rawJ;
    private static int rawG;
    private static int rawD;
    public static final int BIT_J;
    private static int rawE;
    public static final int BIT_E;
    public static final int BIT_G;
    public static final int BIT_A;
    private static int rawF;
    private static int rawI;
    private static int rawA;
    public static final int BIT_I;

    // Shift and bit-reverse expressions that evaluate to small constants.
    static {
        rawA = 0 >>> 45 | 0 << -45;
        rawC = 46137344 >>> 150 | 46137344 << ~150 + 1;
        rawD = Integer.reverse(-402653184);
        rawE = (0 >>> 48 | 0 << ~48 + 1) & ~0;
        rawF = 268435456 >>> 187 | 268435456 << -187;
        rawG = Integer.reverse(Integer.MIN_VALUE);
        rawH = 8388608 >>> 180 | 8388608 << -180;
        rawI = Integer.reverse(-1879048192);
        // 503316480 is 15 * 2^25, so >>> 25 gives 15 and the left shift by 7 overflows to 0,
        // giving 15.
        rawJ = 503316480 >>> 25 | 503316480 << ~25 + 1;
        BIT_A = rawA;
        BIT_C = rawC;
        BIT_E = rawE;
        BIT_G = rawG;
        BIT_H = rawH;
        BIT_I = rawI;
        BIT_J = rawJ;
    }
}
