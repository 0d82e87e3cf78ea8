/*
 * Holds int constants that are computed once when the class loads, from rotations written as
 * paired shifts and from Integer.reverse, and then copied from mutable private fields into public
 * finals. Four are set by field initializers in declaration order. The other six are set in the
 * static block, where each raw field is assigned before its public copy is taken.
 */
package com.prisarel.antibot;

public final class LinkConstants {
    private static int rawY;
    private static int rawV = -536870910 >>> 29 | -536870910 << ~29 + 1;
    public static final int VALUE_V = rawV;
    private static int rawP = Integer.reverse(0);
    public static final int VALUE_P = rawP;
    private static int rawU = (1006632960 >>> 154 | 1006632960 << ~154 + 1) & ~0;
    public static final int VALUE_U = rawU;
    private static int rawT = Integer.reverse(-805306368);
    public static final int VALUE_T = rawT;
    private static int rawW;
    private static int rawQ;
    private static int rawX;
    private static int rawR;
    private static int rawS;

    public static final int VALUE_Y;
    public static final int VALUE_X;
    public static final int VALUE_W;
    public static final int VALUE_R;
    public static final int VALUE_S;
    public static final int VALUE_Q;

    static {
        // A shift count such as -189 uses only its low five bits, so each pair of opposite shifts
        // on the same literal forms a bit rotation of it.
        rawQ = 536870912 >>> 189 | 536870912 << -189;
        rawS = Integer.reverse(-1879048192);
        rawW = Integer.reverse(0);
        rawR = 32 >>> 130 | 32 << -130;
        rawX = Integer.reverse(Integer.MIN_VALUE);
        rawY = 32 >>> 100 | 32 << -100;

        VALUE_Y = rawY;
        VALUE_X = rawX;
        VALUE_W = rawW;
        VALUE_R = rawR;
        VALUE_S = rawS;
        VALUE_Q = rawQ;
    }
}
