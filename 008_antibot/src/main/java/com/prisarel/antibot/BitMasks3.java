package com.prisarel.antibot;

/**
 * The static block writes ReverseTables' fields and switch maps, not this class's own fields.
 * Touching ReverseTables first runs its own initializer, and these writes then repeat the same
 * values.
 */
class BitMasks3 {
    static int[] maskTableJ;
    static int[] maskTableI;

    private static int maskA;
    private static int maskB;
    private static int maskC;
    private static int maskD;
    private static int maskF;
    private static int maskG;
    private static int maskI2;
    private static int maskJ2;

    // Fills the case numbers and switch maps held by ReverseTables
    static {
        ReverseTables.maskA = Integer.reverse(Integer.MIN_VALUE);
        // Shift distances use only their low five bits, so 247 acts as 23 and -247 as 9. 2^23 >>>
        // 23 gives 1, and 2^23 << 9 overflows to 0, so the result is 1.
        ReverseTables.maskB = (8388608 >>> 247 | 8388608 << ~247 + 1) & ~0;
        ReverseTables.maskC = Integer.reverse(1073741824);
        ReverseTables.maskD = 3145728 >>> 244 | 3145728 << -244;
        ReverseTables.maskE = 1048576 >>> 242 | 1048576 << -242;
        ReverseTables.maskF = (640 >>> 231 | 640 << -231) & ~0;
        ReverseTables.maskG = Integer.reverse(1610612736);
        ReverseTables.maskH = (917504 >>> 209 | 917504 << ~209 + 1) & ~0;
        ReverseTables.maskI = (2097152 >>> 50 | 2097152 << -50) & ~0;
        ReverseTables.maskJ = Integer.reverse(-1879048192);
        // This assigns a fresh array, replacing the one ReverseTables built. Any slot not set
        // stays 0 and falls to the default branch.
        ReverseTables.$SwitchMap$com$prisarel$antibot$Status = new int[Status.values().length];
        // A missing enum constant throws NoSuchFieldError, and catching it leaves that slot 0.
        try {
            ReverseTables.$SwitchMap$com$prisarel$antibot$Status[Status.SECOND.ordinal()] = ReverseTables.maskA;
        } catch (NoSuchFieldError e) {}
        ReverseTables.$SwitchMap$com$prisarel$antibot$Kind = new int[Kind.values().length];
        try {
            ReverseTables.$SwitchMap$com$prisarel$antibot$Kind[Kind.SECOND.ordinal()] = ReverseTables.maskB;
        } catch (NoSuchFieldError e) {}
        try {
            ReverseTables.$SwitchMap$com$prisarel$antibot$Kind[Kind.THIRD.ordinal()] = ReverseTables.maskC;
        } catch (NoSuchFieldError e) {}
        try {
            ReverseTables.$SwitchMap$com$prisarel$antibot$Kind[Kind.FOURTH.ordinal()] = ReverseTables.maskD;
        } catch (NoSuchFieldError e) {}
        try {
            ReverseTables.$SwitchMap$com$prisarel$antibot$Kind[Kind.FIFTH.ordinal()] = ReverseTables.maskE;
        } catch (NoSuchFieldError e) {}
        try {
            ReverseTables.$SwitchMap$com$prisarel$antibot$Kind[Kind.SIXTH.ordinal()] = ReverseTables.maskF;
        } catch (NoSuchFieldError e) {}
        try {
            ReverseTables.$SwitchMap$com$prisarel$antibot$Kind[Kind.SEVENTH.ordinal()] = ReverseTables.maskG;
        } catch (NoSuchFieldError e) {}
        try {
            ReverseTables.$SwitchMap$com$prisarel$antibot$Kind[Kind.EIGHTH.ordinal()] = ReverseTables.maskH;
        } catch (NoSuchFieldError e) {}
        try {
            ReverseTables.$SwitchMap$com$prisarel$antibot$Kind[Kind.NINTH.ordinal()] = ReverseTables.maskI;
        } catch (NoSuchFieldError e) {}
        try {
            ReverseTables.$SwitchMap$com$prisarel$antibot$Kind[Kind.TENTH.ordinal()] = ReverseTables.maskJ;
        } catch (NoSuchFieldError e) {}
    }
}
