/*
 * Builds two lookup tables, one for Mode and one for Kind, that map each constant's ordinal to a
 * case number starting at 1. Slots that are never set stay 0. The numbers come from the static
 * fields below. Those fields sit above the static block in the source, so they are initialized
 * before it runs.
 */
package com.prisarel.antibot;

class SwitchMaps {

    /**
     * Sized from Mode.values(), so every Mode constant has a slot indexed by its ordinal.
     */
    static final int[] $SwitchMap$com$prisarel$antibot$Mode =
            new int[Mode.values().length];
    static final int[] $SwitchMap$com$prisarel$antibot$Kind =
            new int[Kind.values().length];
    // Case indices, computed through bit tricks at class load
    private static int MODE_A = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Integer.reverse mirrors the bits, so MIN_VALUE, 0x40000000 and 0xC0000000 become 1, 2 and 3
     * for A, B and C.
     */
    private static int MODE_B = Integer.reverse(0x40000000);
    private static int MODE_C = Integer.reverse(0xC0000000);
    /**
     * Java masks int shift counts to five bits. Here 250 becomes a right shift of 26 and -250 a
     * left shift of 6, so 2^28 becomes 4 and the left part overflows to 0.
     */
    private static int MODE_D = (0x10000000 >>> 250 | 0x10000000 << -250) & ~0;
    /**
     * The same rotation gives 2^14 >>> 14 = 1 here and 2^26 >>> 25 = 2 for F.
     */
    private static int MODE_E = 16384 >>> 110 | 16384 << ~110 + 1;
    private static int MODE_F = 67108864 >>> 153 | 67108864 << ~153 + 1;
    /**
     * Bit reversal gives 3, 4 and 5 for G, H and I.
     */
    private static int MODE_G = Integer.reverse(-1073741824);
    private static int MODE_H = Integer.reverse(536870912);
    private static int MODE_I = Integer.reverse(-1610612736);
    /**
     * 0x30000000 >>> 27 is 6, and the left shift by 5 pushes both set bits out.
     */
    private static int MODE_J = (805306368 >>> 59 | 805306368 << ~59 + 1) & ~0;

    static {
        try {
            // Each assignment has its own try. If a constant is missing from Mode at run time, the
            // NoSuchFieldError affects only that entry: its slot stays 0 and the others still
            // load.
            $SwitchMap$com$prisarel$antibot$Mode[Mode.FIRST.ordinal()] = MODE_A;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Mode[Mode.SECOND.ordinal()] = MODE_B;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Mode[Mode.THIRD.ordinal()] = MODE_C;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Mode[Mode.FOURTH.ordinal()] = MODE_D;
        } catch (NoSuchFieldError e) {}
        try {
            // Kind FIRST through SIXTH get the case numbers 1 through 6.
            $SwitchMap$com$prisarel$antibot$Kind[Kind.FIRST.ordinal()] = MODE_E;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Kind[Kind.SECOND.ordinal()] = MODE_F;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Kind[Kind.THIRD.ordinal()] = MODE_G;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Kind[Kind.FOURTH.ordinal()] = MODE_H;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Kind[Kind.FIFTH.ordinal()] = MODE_I;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Kind[Kind.SIXTH.ordinal()] = MODE_J;
        } catch (NoSuchFieldError e) {}
    }
}
