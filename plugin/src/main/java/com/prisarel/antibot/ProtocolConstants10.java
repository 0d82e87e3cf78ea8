/*
 * Exposes public integer flags whose values are computed by bit rotations and reversals, then
 * copied into the flags in a static block.
 */
package com.prisarel.antibot;

public class ProtocolConstants10 {

    public static final int FLAG_I, FLAG_K, FLAG_E, FLAG_M, FLAG_L, FLAG_G, FLAG_H, FLAG_J, FLAG_F;
    public static int FLAG_C, FLAG_D;

    /**
     * 3461120 is 845·4096; rotating right by 44 & 31 = 12 gives 845.
     */
    private static int maskA = (3461120 >>> 44 | 3461120 << -44) & ~0;
    private static int maskB = Integer.reverse(2059403264);
    private static int maskC = 4718592 >>> 243 | 4718592 << -243;
    private static int maskD = Integer.reverse(1073741824);
    private static int maskE = 32768 >>> 173 | 32768 << -173;
    private static int maskF = 11008 >>> 168 | 11008 << -168;
    private static int maskG = (100663296 >>> 89 | 100663296 << ~89 + 1) & ~0;
    private static int maskH = Integer.reverse(1610612736);
    private static int maskI = Integer.reverse(-1073741824);
    private static int maskJ = 104 >>> 162 | 104 << ~162 + 1;
    public static int FLAG_N;
    private static int maskK = Integer.reverse(-520093696);
    private static int maskL = Integer.reverse(Integer.MIN_VALUE);

    static {
        // Resulting values: G=845, I=862, N=9, F=2, J=4, K=43, L=3, D=6, H=3, E=26, C=135, M=1. L
        // and H are equal, and C, D and N are not final.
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
