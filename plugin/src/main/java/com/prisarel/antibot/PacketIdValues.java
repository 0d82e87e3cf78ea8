/*
 * Sets twelve package-visible masks in the static block and copies each one into exactly one of
 * twelve public final flags, so the flags carry the same twelve values as the masks.
 */
package com.prisarel.antibot;

public class PacketIdValues {
    static int maskH;
    static int maskE;
    static int maskJ;
    static int maskI;
    static int maskA;
    static int maskC;
    static int maskD;
    static int maskB;
    static int maskL;
    static int maskG;
    static int maskF;
    static int maskK;

    public static final int FLAG_I;
    public static final int FLAG_N;
    public static final int FLAG_F;

    public static final int FLAG_J;
    public static final int FLAG_K;
    public static final int FLAG_L;
    public static final int FLAG_D;
    public static final int FLAG_H;
    public static final int FLAG_G;
    public static final int FLAG_E;
    public static final int FLAG_C;
    public static final int FLAG_M;

    static {
        // The masks are non-final and package-visible, so other classes in the package may
        // reassign them, but the flags keep the values copied here.
        maskA = 845;
        maskB = 862;
        maskC = 9;
        maskD = 2;
        maskE = 4;
        maskF = 43;
        maskG = 3;
        maskH = 6;
        maskI = 3;
        maskJ = 26;
        maskK = 135;
        maskL = 1;

        // Flag letters do not follow mask letters. FLAG_G receives maskA's 845, FLAG_N receives
        // maskC's 9, and FLAG_E receives maskJ's 26.
        FLAG_G = maskA;
        FLAG_I = maskB;
        FLAG_N = maskC;
        FLAG_F = maskD;
        FLAG_J = maskE;
        FLAG_K = maskF;
        FLAG_L = maskG;
        FLAG_D = maskH;
        FLAG_H = maskI;
        FLAG_E = maskJ;
        FLAG_C = maskK;
        FLAG_M = maskL;
    }
}
