/*
 * Holds integer flag constants whose values are computed when the class loads. Private fields are
 * set from bit-reversed or bit-rotated literals, and the static block then copies them into the
 * public final FLAG_ fields.
 */
package com.prisarel.antibot;

public class FlagConstants {

    public static final int FLAG_H;
    public static final int FLAG_O;
    public static final int FLAG_K;
    public static final int FLAG_M;
    public static final int FLAG_P;
    public static final int FLAG_N;
    public static final int FLAG_S;
    public static final int FLAG_G;
    public static final int FLAG_Q;
    public static final int FLAG_R;
    public static final int FLAG_L;
    public static final int FLAG_F;
    public static final int FLAG_I;
    public static final int FLAG_J;
    /**
     * Static field initializers and the static block run in textual order. These initializers
     * therefore run before the block reads flagA, flagC and the other pre-set fields.
     */
    private static int flagA = Integer.rotateRight(100663296, 217);
    private static int flagB;
    private static int flagC = Integer.reverse(1476395008);
    private static int flagD;
    private static int flagE = Integer.reverse(1409286144);
    private static int flagF = Integer.reverse(-1296039936);
    private static int flagG;
    private static int flagH = Integer.reverse(-1073741824);
    private static int flagI = Integer.reverse(536870912);
    private static int flagJ = Integer.reverse(1073741824);
    private static int flagK = Integer.reverse(2059403264);
    private static int flagL;
    private static int flagM;
    private static int flagN = Integer.reverse(1207959552);

    static {
        // Integer.rotateRight uses only the low five bits of its distance. Distances above 31,
        // such as 54 or 217, act as their value modulo 32.
        flagB = Integer.rotateRight(25165824, 54);
        flagD = Integer.rotateRight(138240, 42);
        flagG = Integer.rotateRight(1476395009, 251);
        flagL = Integer.rotateRight(36, 130);
        flagM = Integer.rotateRight(2097152, 181);
        // Each public constant is assigned exactly once here. The private and public letters do
        // not line up, so FLAG_X does not in general come from flagX. Check the assignment itself
        // before moving or renaming a field.
        FLAG_O = flagA;
        FLAG_G = flagB;
        FLAG_H = flagC;
        FLAG_F = flagD;
        FLAG_P = flagE;
        FLAG_J = flagF;
        FLAG_N = flagG;
        FLAG_K = flagH;
        FLAG_M = flagI;
        FLAG_I = flagJ;
        FLAG_L = flagK;
        FLAG_S = flagL;
        FLAG_R = flagM;
        FLAG_Q = flagN;
    }

}
