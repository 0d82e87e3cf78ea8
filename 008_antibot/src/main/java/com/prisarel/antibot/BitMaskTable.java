package com.prisarel.antibot;

/**
 * The static block writes PhaseSwitchMap's case numbers and map. SECOND, THIRD, FOURTH, FIFTEENTH
 * and SIXTEENTH get 1 through 5.
 */
class BitMaskTable {
    static int[] maskTable;
    private static int maskA;
    private static int maskB;
    private static int maskC;
    private static int maskD;
    private static int maskE;

    // Fills the case numbers and switch map held by PhaseSwitchMap
    static {
        PhaseSwitchMap.secondCase = (33554432 >>> 89 | 33554432 << -89) & ~0;
        PhaseSwitchMap.thirdCase = 134217728 >>> 218 | 134217728 << -218;
        PhaseSwitchMap.fourthCase = (25165824 >>> 183 | 25165824 << ~183 + 1) & ~0;
        PhaseSwitchMap.fifteenthCase = 4096 >>> 106 | 4096 << ~106 + 1;
        // 192 is 0 mod 32, so both shifts return 5 unchanged and 5 | 5 stays 5.
        PhaseSwitchMap.sixteenthCase = (5 >>> 192 | 5 << ~192 + 1) & ~0;
        // The array is sized by values().length, so every ordinal indexes in range.
        PhaseSwitchMap.$SwitchMap$com$prisarel$antibot$Phase = new int[Phase.values().length];
        try {
            PhaseSwitchMap.$SwitchMap$com$prisarel$antibot$Phase[Phase.SECOND.ordinal()] = PhaseSwitchMap.secondCase;
        } catch (NoSuchFieldError e) {}
        try {
            PhaseSwitchMap.$SwitchMap$com$prisarel$antibot$Phase[Phase.THIRD.ordinal()] = PhaseSwitchMap.thirdCase;
        } catch (NoSuchFieldError e) {}
        try {
            PhaseSwitchMap.$SwitchMap$com$prisarel$antibot$Phase[Phase.FOURTH.ordinal()] = PhaseSwitchMap.fourthCase;
        } catch (NoSuchFieldError e) {}
        try {
            PhaseSwitchMap.$SwitchMap$com$prisarel$antibot$Phase[Phase.FIFTEENTH.ordinal()] = PhaseSwitchMap.fifteenthCase;
        } catch (NoSuchFieldError e) {}
        try {
            PhaseSwitchMap.$SwitchMap$com$prisarel$antibot$Phase[Phase.SIXTEENTH.ordinal()] = PhaseSwitchMap.sixteenthCase;
        } catch (NoSuchFieldError e) {}
    }
}
