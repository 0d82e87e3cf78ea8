/*
 * Exposes fourteen public final int constants, FLAG_A to FLAG_N, each fixed once the class is
 * initialized.
 */
package com.prisarel.antibot;

public class ConnectionFlags {

    public static final int FLAG_A, FLAG_B, FLAG_C, FLAG_D, FLAG_E, FLAG_F, FLAG_G, FLAG_H, FLAG_I, FLAG_J,
            FLAG_K, FLAG_L, FLAG_M, FLAG_N;
    /**
     * Each private value is worked out from a literal as the class loads, either by a pair of
     * opposite shifts or by Integer.reverse. The static block then copies each one into the public
     * constant with the same letter.
     */
    private static int flagN = (4718592 >>> 242 | 4718592 << -242) & ~0, flagH = 96 >>> 197 | 96 << ~197 + 1,
            flagL = 393216 >>> 48 | 393216 << -48,
            flagI = 6 >>> 97 | 6 << -97, flagJ = 16384 >>> 204 | 16384 << ~204 + 1,
            flagK = 7061504 >>> 77 | 7061504 << ~77 + 1,
            flagD = 32 >>> 228 | 32 << ~228 + 1,
            flagE = Integer.reverse(1476395008),
            flagF = (22544384 >>> 115 | 22544384 << -115) & ~0, flagG = Integer.reverse(-1879048192),
            flagM = Integer.reverse(-1296039936),
            flagB = (70778880 >>> 243 | 70778880 << -243) & ~0,
            flagC = Integer.reverse(Integer.MIN_VALUE),
            flagA = (-2147483638 >>> 30 | -2147483638 << -30) & ~0;

    static {
        FLAG_A = flagA;
        FLAG_B = flagB;
        FLAG_C = flagC;
        FLAG_D = flagD;
        FLAG_E = flagE;
        FLAG_F = flagF;
        FLAG_G = flagG;
        FLAG_H = flagH;
        FLAG_I = flagI;
        FLAG_J = flagJ;
        FLAG_K = flagK;
        FLAG_L = flagL;
        FLAG_M = flagM;
        FLAG_N = flagN;
    }
}
