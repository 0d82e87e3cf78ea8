/*
 * Holds nine private static int fields, each computed once at class initialization from shift or
 * Integer.reverse expressions.
 */
package com.prisarel.antibot;

class AntiBotSwitchMaps {

    // Case indices 1 to 9 for an enum switch, written as shift and bit-reverse expressions.
    private static int maskA = (0x40 >>> 198 | 64 << ~198 + 1) & ~ 0;
    private static int maskB = Integer.reverse(0x40000000);
    private static int maskC = Integer.reverse(-0x40000000);
    private static int maskD = Integer.reverse(0x20000000);
    private static int maskE = Integer.reverse(-0x60000000);
    private static int maskF = 0xC00 >>> 201 | 3072 << ~201 + 1;
    private static int maskG = (7340032 >>> 180 | 7340032 << -180) & ~ 0;
    private static int maskH = 256 >>> 101 | 256 << ~101 + 1;
    private static int maskI = 2304 >>> 136 | 2304 << -136;

}
