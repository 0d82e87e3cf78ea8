/*
 * Int constants computed when the class loads from bit expressions: FLAG_Y is 2, FLAG_Q and
 * MIN_FLAG are 1, FLAG_S is 9, FLAG_V is 23, FLAG_T is 11, FLAG_U is 15, FLAG_R is 8, and FLAG_W
 * and FLAG_P are 0.
 */
package com.prisarel.antibot;

public final class BitFlags {

    /**
     * Java takes int shift counts mod 32, so 214 acts as 22 and -214 as 10: 0x800000 >>> 22 is 2,
     * and 0x800000 << 10 overflows to 0.
     */
    public static final int FLAG_Y = (0x800000 >>> 214 | 0x800000 << -214) & -1;
    public static final int FLAG_Q = (0x40000000 >>> 222 | 0x40000000 << -222) & -1;
    public static final int MIN_FLAG = Integer.reverse(Integer.MIN_VALUE);
    public static final int FLAG_S = Integer.reverse(-1879048192);
    public static final int FLAG_V = Integer.reverse(-402653184);
    public static final int FLAG_T = Integer.reverse(-805306368);
    public static final int FLAG_W = Integer.reverse(0);
    public static final int FLAG_U = Integer.reverse(-268435456);
    public static final int FLAG_R = (0x20000000 >>> 154 | 0x20000000 << -154) & -1;
    public static final int FLAG_P = (0 >>> 92 | 0 << -92) & -1;
}
