/*
 * Builds once, during class initialization, a package-private int array indexed by SwitchedEnum
 * ordinal. The static block first derives the nine case values into static fields, then sizes the
 * array to the enum's constant count and fills one slot per constant from SECOND to TENTH.
 */
package com.prisarel.antibot;

class SwitchMapHolder2 {

    private static int caseSix;
    private static int caseSeven;
    private static int caseTwo;
    // maps each SwitchedEnum ordinal to its case label (1..9)
    static final int[] $SwitchMap$com$prisarel$antibot$SwitchedEnum;
    private static int caseThree;
    private static int caseFour;
    private static int caseEight;
    private static int caseNine;
    /**
     * Static initializers run in textual order, so this initializer runs before the static block
     * below, which reads the value for the SECOND slot.
     */
    private static int caseOne = (64 >>> 166 | 64 << -166) & ~0;
    private static int caseFive;

    static {
        caseTwo = Integer.reverse(1073741824);
        caseThree = 6144 >>> 107 | 6144 << ~107 + 1;
        caseFour = (8 >>> 97 | 8 << ~97 + 1) & ~0;
        caseFive = 160 >>> 165 | 160 << ~165 + 1;
        caseSix = Integer.reverse(1610612736);
        caseSeven = Integer.reverse(-536870912);
        caseEight = Integer.reverse(268435456);
        caseNine = Integer.reverse(-1879048192);
        // The array is sized from values() at run time, so every ordinal has a slot; a slot not
        // assigned below keeps the default 0.
        $SwitchMap$com$prisarel$antibot$SwitchedEnum = new int[SwitchedEnum.values().length];
        try {
            // Each assignment has its own try, so a constant missing from the SwitchedEnum loaded
            // at run time throws NoSuchFieldError for that slot alone, which stays 0 while the
            // later slots are still filled.
            $SwitchMap$com$prisarel$antibot$SwitchedEnum[SwitchedEnum.SECOND.ordinal()] = caseOne;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$prisarel$antibot$SwitchedEnum[SwitchedEnum.THIRD.ordinal()] = caseTwo;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$prisarel$antibot$SwitchedEnum[SwitchedEnum.FOURTH.ordinal()] = caseThree;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$prisarel$antibot$SwitchedEnum[SwitchedEnum.FIFTH.ordinal()] = caseFour;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$prisarel$antibot$SwitchedEnum[SwitchedEnum.SIXTH.ordinal()] = caseFive;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$prisarel$antibot$SwitchedEnum[SwitchedEnum.SEVENTH.ordinal()] = caseSix;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$prisarel$antibot$SwitchedEnum[SwitchedEnum.EIGHTH.ordinal()] = caseSeven;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$prisarel$antibot$SwitchedEnum[SwitchedEnum.NINTH.ordinal()] = caseEight;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$prisarel$antibot$SwitchedEnum[SwitchedEnum.TENTH.ordinal()] = caseNine;
        } catch (NoSuchFieldError ignored) {}
    }
}
