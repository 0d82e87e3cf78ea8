/*
 * Builds lookup tables that turn a Mode or State constant's ordinal into the case number a switch
 * statement branches on. The static initializer first computes the case numbers into the static
 * fields, then fills each table from them. Any ordinal that is not written keeps 0.
 */
package com.prisarel.antibot;

class SwitchMaps {

    private static int intSeedF;

    // case numbers written into the switch maps below
    private static int defaultThreshold = Integer.reverse(Integer.MIN_VALUE), seedB = Integer.reverse(1073741824), seedD, seedG, seedH, seedJ,
    intSeedI, cipherKeySeed, emptyArrayLength;

    // ordinal-to-case tables for switch statements on Mode and State
    static final int[] $SwitchMap$com$prisarel$antibot$Mode;
    static final int[] $SwitchMap$com$prisarel$antibot$State;

    static {
        // each shift/rotate expression yields a small case number (1..6)
        cipherKeySeed = (6 >>> 225 | 6 << ~225 + 1) & ~0;
        seedD = (8 >>> 65 | 8 << ~65 + 1) & ~0;
        emptyArrayLength = (0x200 >>> 233 | 0x200 << ~233 + 1);
        intSeedF = (8 >>> 226 | 8 << ~226 + 1) & ~0;
        // Integer.reverse mirrors the 32-bit order, the same form used in the field initializers.
        seedG = Integer.reverse(-1073741824);
        seedH = Integer.reverse(536870912);
        intSeedI = (10 << 20) >>> 181 | 10 << 20 << -181;
        seedJ = (3 << 15) >>> 78 | 3 << 15 << ~78 + 1;
        // The table is sized by values().length so every ordinal indexes in range. It must be
        // filled after the case fields above are set, or it would copy zeros.
        $SwitchMap$com$prisarel$antibot$Mode = new int[Mode.values().length];
        try {
            // A NoSuchFieldError from a constant missing at run time is swallowed, leaving that
            // slot 0 so the switch falls to its default branch.
            $SwitchMap$com$prisarel$antibot$Mode[Mode.FIRST.ordinal()] = defaultThreshold;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Mode[Mode.SECOND.ordinal()] = seedB;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Mode[Mode.THIRD.ordinal()] = cipherKeySeed;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Mode[Mode.FOURTH.ordinal()] = seedD;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$prisarel$antibot$State = new int[State.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$State[State.FIRST.ordinal()] = emptyArrayLength;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$State[State.SECOND.ordinal()] = intSeedF;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$State[State.THIRD.ordinal()] = seedG;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$State[State.FOURTH.ordinal()] = seedH;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$State[State.FIFTH.ordinal()] = intSeedI;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$State[State.SIXTH.ordinal()] = seedJ;
        } catch (NoSuchFieldError e) {}
    }

}
