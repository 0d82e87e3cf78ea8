package com.prisarel.antibot;

class ReverseTables {
    /**
     * Integer.reverse moves bit 31 to bit 0, giving 1.
     */
    static int maskA = Integer.reverse(Integer.MIN_VALUE);
    static int maskB = (8388608 >>> 247 | 8388608 << ~247 + 1) & ~0;
    static int maskC;
    static int maskD;
    static int maskE;
    static int maskF;
    static int maskG;
    static int maskH;
    static int maskI;
    static int maskJ;
    static int[] $SwitchMap$com$prisarel$antibot$Status;
    static int[] $SwitchMap$com$prisarel$antibot$Kind;

    // Case numbers for switches over Status and Kind
    static {
        // Kind's case numbers run 1 through 9 from SECOND to TENTH. For example, reverse(2^30) is
        // 2, and reverse(-1879048192) sets bits 0 and 3, giving 9.
        maskC = Integer.reverse(1073741824);
        maskD = 3145728 >>> 244 | 3145728 << -244;
        maskE = 1048576 >>> 242 | 1048576 << -242;
        // 640 is 5·2^7, and 231 acts as 7, giving 5. The left shift by 25 overflows to 0.
        maskF = (640 >>> 231 | 640 << -231) & ~0;
        maskG = Integer.reverse(1610612736);
        maskH = (917504 >>> 209 | 917504 << ~209 + 1) & ~0;
        maskI = (2097152 >>> 50 | 2097152 << -50) & ~0;
        maskJ = Integer.reverse(-1879048192);
        // Only SECOND gets case 1. Every other Status slot stays 0, so it matches no case.
        $SwitchMap$com$prisarel$antibot$Status = new int[Status.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$Status[Status.SECOND.ordinal()] = maskA;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$prisarel$antibot$Kind = new int[Kind.values().length];
        try {
            $SwitchMap$com$prisarel$antibot$Kind[Kind.SECOND.ordinal()] = maskB;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Kind[Kind.THIRD.ordinal()] = maskC;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Kind[Kind.FOURTH.ordinal()] = maskD;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Kind[Kind.FIFTH.ordinal()] = maskE;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Kind[Kind.SIXTH.ordinal()] = maskF;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Kind[Kind.SEVENTH.ordinal()] = maskG;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Kind[Kind.EIGHTH.ordinal()] = maskH;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Kind[Kind.NINTH.ordinal()] = maskI;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisarel$antibot$Kind[Kind.TENTH.ordinal()] = maskJ;
        } catch (NoSuchFieldError e) {}
    }
}
