/*
 * Builds a lookup table, indexed by SwitchKind ordinal, that gives the case number a switch over
 * SwitchKind uses. The five case values are set once in the static block, and any ordinal not
 * assigned there keeps the default 0.
 */
package com.prisarel.antibot;

// Switch table mapping SwitchKind ordinals to case numbers
class BitConstants4 {

    private static int bitD, bitE, bitA, bitB, bitC;

    static {
        // Each expression is an int rotation: Java uses only the low five bits of an int shift
        // distance, so a large or negative distance rotates by that count mod 32.
        BitConstants4.bitA = (33554432 >>> 89 | 33554432 << -89) & ~0;
        BitConstants4.bitB = 134217728 >>> 218 | 134217728 << -218;
        BitConstants4.bitC = (25165824 >>> 183 | 25165824 << ~183 + 1) & ~0;
        BitConstants4.bitD = 4096 >>> 106 | 4096 << ~106 + 1;
        BitConstants4.bitE = (5 >>> 192 | 5 << ~192 + 1) & ~0;
        // The table is sized from values(), so every ordinal has a slot even if no case is
        // assigned to it.
        BitConstants4.table = new int[SwitchKind.values().length];
        try {
            // Each assignment is wrapped so that an enum constant missing at run time, which
            // raises NoSuchFieldError, leaves its slot at 0 instead of failing class
            // initialization.
            BitConstants4.table[SwitchKind.SECOND.ordinal()] = BitConstants4.bitA;
        } catch (NoSuchFieldError ignored) {}
        try {
            BitConstants4.table[SwitchKind.THIRD.ordinal()] = BitConstants4.bitB;
        } catch (NoSuchFieldError ignored) {}
        try {
            BitConstants4.table[SwitchKind.FOURTH.ordinal()] = BitConstants4.bitC;
        } catch (NoSuchFieldError ignored) {}
        try {
            BitConstants4.table[SwitchKind.FIFTEENTH.ordinal()] = BitConstants4.bitD;
        } catch (NoSuchFieldError ignored) {}
        try {
            BitConstants4.table[SwitchKind.SIXTEENTH.ordinal()] = BitConstants4.bitE;
        } catch (NoSuchFieldError ignored) {}
    }

    static int[] table;
}
