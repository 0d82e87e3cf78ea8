/*
 * Publishes ten int constants whose values come from the private shift and reverse expressions and
 * are copied into the public finals in the static block; traced, A=2, B=15, C=23, D=0, E=11, F=0,
 * G=1, H=1, I=8 and J=9.
 */
package com.prisarel.antibot;

public final class BitFlags {

    public static final int FLAG_A;
    public static final int FLAG_B;
    public static final int FLAG_C;
    public static final int FLAG_D;
    public static final int FLAG_E;
    public static final int FLAG_F;
    public static final int FLAG_G;
    private static int bitE = 2883584 >>> 114 | 2883584 << ~114 + 1;
    public static final int FLAG_H;
    public static final int FLAG_I;
    private static int bitI = Integer.reverse(268435456);
    public static final int FLAG_J;
    private static int bitC = Integer.reverse(-402653184);
    private static int bitB = 60 >>> 98 | 60 << ~98 + 1;
    private static int bitG = Integer.reverse(Integer.MIN_VALUE);
    private static int bitA = Integer.reverse(1073741824);
    private static int bitD = 0 >>> 142 | 0 << -142;
    private static int bitF = Integer.reverse(0);
    private static int bitH = (512 >>> 105 | 512 << -105) & ~0;
    private static int bitJ = (-2147483644 >>> 31 | -2147483644 << -31) & ~0;

    static {
        // This copy relies on running after every field initializer above, since static
        // initializers execute in textual order.
        FLAG_A = bitA;
        FLAG_B = bitB;
        FLAG_C = bitC;
        FLAG_D = bitD;
        FLAG_E = bitE;
        FLAG_F = bitF;
        FLAG_G = bitG;
        FLAG_H = bitH;
        FLAG_I = bitI;
        FLAG_J = bitJ;
    }
}
