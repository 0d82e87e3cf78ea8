/*
 * Fourteen int constants, each computed at class load from a bit-reversed or bit-rotated literal,
 * then exposed as a public final field.
 */
package com.prisarel.antibot;

public class IntConstants {
    /**
     * Integer.reverse mirrors bit order: -1073741824 is 0xC0000000, whose top two set bits become
     * the low two, giving 3.
     */
    private static int flagA = Integer.reverse(-1073741824); // 3
    private static int flagB = Integer.reverse(-1073741824); // 3
    private static int flagC = Integer.reverse(1207959552); // 18
    private static int lengthD = Integer.reverse(1073741824); // 2
    private static int flagE = Integer.reverse(Integer.MIN_VALUE); // 1
    /**
     * x >>> n | x << -n rotates right by n mod 32: 171 mod 32 is 11, and 18432 >>> 11 is 9; & ~0
     * keeps all bits.
     */
    private static int flagF = (18432 >>> 171 | 18432 << ~171 + 1) & ~0; // 9
    private static int flagG = Integer.reverse(1409286144); // 42
    private static int lengthH = Integer.reverse(-1296039936); // 845
    private static int flagI = Integer.reverse(-738197504); // 43
    private static int flagJ = (16 >>> 226 | 16 << -226) & ~0; // 4
    private static int flagK = Integer.reverse(1476395008); // 26
    private static int lengthL = Integer.reverse(1610612736); // 6
    private static int lengthM = Integer.reverse(2059403264); // 862
    private static int lengthN = 70778880 >>> 19 | 70778880 << -19; // 135
    /**
     * These are initialized from non-final fields, so they are not compile-time constants and are
     * not inlined into callers.
     */
    public static final int FLAG_A = flagA;
    public static final int FLAG_B = flagB;
    public static final int FLAG_C = flagC;
    public static final int LENGTH_D = lengthD;
    public static final int FLAG_E = flagE;
    public static final int FLAG_F = flagF;
    public static final int FLAG_G = flagG;
    public static final int LENGTH_H = lengthH;
    public static final int FLAG_I = flagI;
    public static final int FLAG_J = flagJ;
    public static final int FLAG_K = flagK;
    public static final int LENGTH_L = lengthL;
    public static final int LENGTH_M = lengthM;
    public static final int LENGTH_N = lengthN;
}
