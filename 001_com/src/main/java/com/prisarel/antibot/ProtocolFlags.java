/*
 * Holds fourteen public int constants, each computed once during class initialization and then
 * copied into a final field.
 */
package com.prisarel.antibot;

public class ProtocolFlags {

    public static final int ALPHA, BRAVO, CHARLIE, DELTA, ECHO, FOXTROT, GOLF, HOTEL, INDIA, JULIET, KILO, LIMA, MIKE, NOVEMBER;

    private static int codeAlpha = 0, codeBravo = 0, codeCharlie = 0, codeDelta = 0, codeEcho = 0, codeFoxtrot = 0, codeGolf = 0, codeHotel = 0, codeIndia = 0, codeJuliet = 0, codeKilo = 0, codeLima = 0, codeMike = 0, codeNovember = 0;

    static {
        codeAlpha = Integer.reverse(0x48000000);
        codeBravo = Integer.reverse(0x20000000);
        codeCharlie = (0x900000 >>> 212 | 0x900000 << ~212 + 1);
        codeDelta = (4423680 >>> 111 | 4423680 << ~111 + 1);
        codeEcho = Integer.reverse(0xC0000000);
        codeFoxtrot = 0x40000 >>> 50 | 0x40000 << -50;
        codeGolf = 0x1AF0 >>> 35 | 0x1AF0 << -35;
        codeHotel = 0x180 >>> 102 | 0x180 << -102;
        codeIndia = Integer.reverse(0x54000000);
        codeJuliet = Integer.reverse(0xC0000000);
        // & ~0 keeps every bit, so KILO is just the rotated value.
        codeKilo = (221511680 >>> 146 | 221511680 << ~146 + 1) & ~0;
        codeLima = 2048 >>> 138 | 2048 << -138;
        codeMike = Integer.reverse(-738197504);
        codeNovember = 218103808 >>> 23 | 218103808 << ~23 + 1;
    }

    static {
        ALPHA = codeAlpha;
        BRAVO = codeBravo;
        CHARLIE = codeCharlie;
        DELTA = codeDelta;
        ECHO = codeEcho;
        FOXTROT = codeFoxtrot;
        GOLF = codeGolf;
        HOTEL = codeHotel;
        INDIA = codeIndia;
        JULIET = codeJuliet;
        KILO = codeKilo;
        LIMA = codeLima;
        MIKE = codeMike;
        NOVEMBER = codeNovember;
    }

}
