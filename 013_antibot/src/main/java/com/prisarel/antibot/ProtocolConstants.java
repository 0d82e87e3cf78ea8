/*
 * Publishes integer flags whose values come from private ints computed at class load by
 * Integer.reverse or by shift-or rotations. Each public FLAG copies one BIT field, and the letters
 * of the two do not pair up.
 */
package com.prisarel.antibot;

public class ProtocolConstants {

    /**
     * Java takes int shift counts mod 32, so x >>> n | x << -n is a right rotation by n mod 32, ~n
     * + 1 equals -n, and & ~0 leaves the value unchanged.
     */
    private static int BIT_C = Integer.reverse(1409286144);
    private static int BIT_E = (-1610612735 >>> 60 | -1610612735 << -60) & ~0;
    private static int BIT_D = Integer.reverse(Integer.MIN_VALUE);
    private static int BIT_M = Integer.reverse(-1296039936);
    private static int BIT_H = (65536 >>> 142 | 65536 << ~142 + 1) & ~0;
    private static int BIT_F = Integer.reverse(1207959552);
    private static int BIT_G = Integer.reverse(1073741824);
    private static int BIT_N = 24576 >>> 77 | 24576 << ~77 + 1;
    private static int BIT_L = Integer.reverse(1610612736);
    private static int BIT_I = 150994944 >>> 152 | 150994944 << ~152 + 1;
    private static int BIT_K = 14123008 >>> 14 | 14123008 << -14;
    private static int BIT_A = (4423680 >>> 239 | 4423680 << ~239 + 1) & ~0;
    private static int BIT_B = 100663296 >>> 249 | 100663296 << ~249 + 1;
    private static int BIT_J = 352256 >>> 13 | 352256 << -13;

    /**
     * The FLAG values come from non-final fields, so they are not compile-time constants and are
     * read at runtime after the BIT fields have been set.
     */
    public static final int FLAG_O = BIT_B;
    public static final int FLAG_P = BIT_C;
    public static final int FLAG_R = BIT_D;
    public static final int FLAG_S = BIT_I;
    public static final int FLAG_Q = BIT_F;

    public static final int FLAG_F = BIT_A;

    public static final int FLAG_H = BIT_E;
    public static final int FLAG_I = BIT_G;
    public static final int FLAG_J = BIT_M;
    public static final int FLAG_M = BIT_H;

    public static final int FLAG_G = BIT_L;
    public static final int FLAG_K = BIT_N;
    public static final int FLAG_L = BIT_K;

    public static final int FLAG_N = BIT_J;
}
