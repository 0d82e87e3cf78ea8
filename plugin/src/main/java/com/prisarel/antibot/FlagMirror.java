/*
 * Holds eleven private masks and nine public final flags, all set in the static block. Each flag
 * except FLAG_M copies one mask, and FLAG_M is the literal 1.
 */
package com.prisarel.antibot;

public class FlagMirror {

    private static int maskB;
    private static int maskA;
    private static int maskD;
    private static int maskC;
    private static int maskE;
    private static int maskG;
    private static int maskF;
    private static int maskI;
    private static int maskH;
    private static int maskK;
    private static int maskJ;

    /**
     * These finals are assigned in the static block rather than at declaration, so they are not
     * compile-time constants. Readers get their values through class initialization rather than as
     * inlined literals.
     */
    public static final int FLAG_D;
    public static final int FLAG_H;
    public static final int FLAG_F;
    public static final int FLAG_J;
    public static final int FLAG_I;
    public static final int FLAG_C;
    public static final int FLAG_L;
    public static final int FLAG_K;
    public static final int FLAG_M;

    static {
        FlagMirror.maskA = 845;
        FlagMirror.maskB = 862;
        FlagMirror.maskC = 9;
        FlagMirror.maskD = 2;
        FlagMirror.maskE = 4;
        FlagMirror.maskF = 43;
        FlagMirror.maskG = 3;
        FlagMirror.maskH = 6;
        FlagMirror.maskI = 3;
        FlagMirror.maskJ = 26;
        FlagMirror.maskK = 135;

        // The mask assignments above must run first, because a mask read before it is set would
        // copy 0. For example, FLAG_I gets maskB's 862 and FLAG_C gets maskK's 135.
        FLAG_I = FlagMirror.maskB;
        FLAG_F = FlagMirror.maskD;
        FLAG_J = FlagMirror.maskE;
        FLAG_K = FlagMirror.maskF;
        FLAG_L = FlagMirror.maskG;
        FLAG_D = FlagMirror.maskH;
        FLAG_H = FlagMirror.maskI;
        FLAG_C = FlagMirror.maskK;
        FLAG_M = 1;
    }
}
