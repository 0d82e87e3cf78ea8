/*
 * Publishes fourteen int player flags, each copied from a private static raw value. rawFlagR is
 * set in its field initializer and the other thirteen in the static block, using either
 * Integer.reverse or paired shift expressions. The block then copies every raw value into its
 * public final counterpart. The public fields are final but are assigned in a static block rather
 * than from constant expressions, so they are not compile-time constants: other classes read them
 * at run time instead of having the values inlined.
 */
package com.prisarel.antibot;

public class ProtocolConstants {
    public static final int PLAYER_FLAG_R;
    public static final int PLAYER_FLAG_N;
    public static final int PLAYER_FLAG_G;
    public static final int PLAYER_FLAG_L;
    public static final int PLAYER_FLAG_F;
    public static final int PLAYER_FLAG_S;
    public static final int PLAYER_FLAG_M;
    public static final int PLAYER_FLAG_H;
    public static final int PLAYER_FLAG_Q;
    public static final int PLAYER_FLAG_P;
    public static final int PLAYER_FLAG_K;
    public static final int PLAYER_FLAG_J;
    public static final int PLAYER_FLAG_O;
    public static final int PLAYER_FLAG_I;

    /**
     * Java uses only the low five bits of an int shift distance, so a distance such as 188 acts as
     * a smaller shift, and pairing >>> with << by the negated distance rotates the bits.
     */
    private static int rawFlagR = 268435456 >>> 188 | 268435456 << ~188 + 1;
    private static int rawFlagN;
    private static int rawFlagG;
    private static int rawFlagL;
    private static int rawFlagF;
    private static int rawFlagS;
    private static int rawFlagM;
    private static int rawFlagH;
    private static int rawFlagQ;
    private static int rawFlagP;
    private static int rawFlagK;
    private static int rawFlagJ;
    private static int rawFlagO;
    private static int rawFlagI;

    static {
        rawFlagN = Integer.reverse( -738197504 );
        rawFlagG = 96 >>> 100 | 96 << -100;
        // The & ~0 keeps every bit, so it leaves the rotated value unchanged.
        rawFlagL = (431 >>> 31 | 431 << ~31 + 1) & ~0;
        rawFlagF = 141557760 >>> 116 | 141557760 << -116;
        rawFlagS = Integer.reverse( -1879048192 );
        rawFlagM = 4194304 >>> 148 | 4194304 << ~148 + 1;
        rawFlagH = (-1610612735 >>> 156 | -1610612735 << ~156 + 1) & ~0;
        rawFlagQ = Integer.reverse( 1207959552 );
        rawFlagP = Integer.reverse( 1409286144 );
        rawFlagK = (48 >>> 68 | 48 << ~68 + 1) & ~0;
        rawFlagJ = 1772093440 >>> 213 | 1772093440 << ~213 + 1;
        rawFlagO = 6 >>> 225 | 6 << ~225 + 1;
        rawFlagI = (65536 >>> 175 | 65536 << -175) & ~0;
        // The public copies are fixed once at class initialization, so a later write to a raw
        // field would not reach them.
        PLAYER_FLAG_R = rawFlagR;
        PLAYER_FLAG_N = rawFlagN;
        PLAYER_FLAG_G = rawFlagG;
        PLAYER_FLAG_L = rawFlagL;
        PLAYER_FLAG_F = rawFlagF;
        PLAYER_FLAG_S = rawFlagS;
        PLAYER_FLAG_M = rawFlagM;
        PLAYER_FLAG_H = rawFlagH;
        PLAYER_FLAG_Q = rawFlagQ;
        PLAYER_FLAG_P = rawFlagP;
        PLAYER_FLAG_K = rawFlagK;
        PLAYER_FLAG_J = rawFlagJ;
        PLAYER_FLAG_O = rawFlagO;
        PLAYER_FLAG_I = rawFlagI;
    }
}
