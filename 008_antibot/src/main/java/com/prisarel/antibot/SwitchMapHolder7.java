/*
 * Fills, at class initialization, two lookup arrays in SwitchMapTables that map each constant of
 * SwitchedType and SwitchedOption, by ordinal, to a case index. It first computes those indices
 * into SwitchMapTables fields, and these must be set before the arrays are filled because each
 * array entry copies a field's current value. Code that switches on these enums through the tables
 * relies on this static block having run.
 */
package com.prisarel.antibot;

/**
 * Has no instance behavior; all the work is in the static initializer, which the JVM runs once, on
 * first active use of the class.
 */
class SwitchMapHolder7 {

    private static int gracePeriod;
    private static int joinLimit;
    private static int idleTicks;
    private static int lastErrorCode;
    private static int hitThreshold;
    private static int flagFrames;
    static int[] rateTable;
    private static int accessCount;
    private static int blockCount;
    private static int delayMillis;

    static {
        // Case indices (1..3 and 1..7) used by the enum switch lookup tables
        SwitchMapTables.typeCaseOne = Integer.reverse(Integer.MIN_VALUE);
        // The index values come from shift and bit-reverse expressions evaluated at initialization
        // rather than from literals, so changing an expression changes which switch branch a
        // constant selects.
        SwitchMapTables.typeCaseTwo = 1 >>> 31 | 1 << -31;
        SwitchMapTables.typeCaseThree = Integer.reverse(-1073741824);
        SwitchMapTables.optionCaseOne = 1024 >>> 74 | 1024 << ~74 + 1;
        SwitchMapTables.optionCaseTwo = 16 >>> 227 | 16 << ~227 + 1;
        SwitchMapTables.optionCaseThree = Integer.reverse(-1073741824);
        SwitchMapTables.optionCaseFour = Integer.reverse(536870912);
        SwitchMapTables.optionCaseFive = Integer.reverse(-1610612736);
        SwitchMapTables.optionCaseSix = (25165824 >>> 22 | 25165824 << -22) & ~0;
        SwitchMapTables.optionCaseSeven = (234881024 >>> 121 | 234881024 << ~121 + 1) & ~0;
        // The array length follows values().length, giving each ordinal of the current enum a
        // slot; any ordinal not assigned below stays 0 by default.
        SwitchMapTables.$SwitchMap$com$prisarel$antibot$SwitchedType = new int[SwitchedType.values().length];
        try {
            // Each assignment sits in its own try, so a NoSuchFieldError for a missing constant
            // skips only that entry and leaves the rest of the table filled.
            SwitchMapTables.$SwitchMap$com$prisarel$antibot$SwitchedType[SwitchedType.FIRST_CASE.ordinal()] = SwitchMapTables.typeCaseOne;
        } catch (NoSuchFieldError e) {}
        try {
            SwitchMapTables.$SwitchMap$com$prisarel$antibot$SwitchedType[SwitchedType.SECOND_CASE.ordinal()] = SwitchMapTables.typeCaseTwo;
        } catch (NoSuchFieldError e) {}
        try {
            SwitchMapTables.$SwitchMap$com$prisarel$antibot$SwitchedType[SwitchedType.THIRD_CASE.ordinal()] = SwitchMapTables.typeCaseThree;
        } catch (NoSuchFieldError e) {}
        // SwitchedOption follows the same pattern, with seven named constants each copied from its
        // optionCase field.
        SwitchMapTables.$SwitchMap$com$prisarel$antibot$SwitchedOption = new int[SwitchedOption.values().length];
        try {
            SwitchMapTables.$SwitchMap$com$prisarel$antibot$SwitchedOption[SwitchedOption.FIRST_CASE.ordinal()] = SwitchMapTables.optionCaseOne;
        } catch (NoSuchFieldError e) {}
        try {
            SwitchMapTables.$SwitchMap$com$prisarel$antibot$SwitchedOption[SwitchedOption.SECOND_CASE.ordinal()] = SwitchMapTables.optionCaseTwo;
        } catch (NoSuchFieldError e) {}
        try {
            SwitchMapTables.$SwitchMap$com$prisarel$antibot$SwitchedOption[SwitchedOption.THIRD_CASE.ordinal()] = SwitchMapTables.optionCaseThree;
        } catch (NoSuchFieldError e) {}
        try {
            SwitchMapTables.$SwitchMap$com$prisarel$antibot$SwitchedOption[SwitchedOption.FOURTH_CASE.ordinal()] = SwitchMapTables.optionCaseFour;
        } catch (NoSuchFieldError e) {}
        try {
            SwitchMapTables.$SwitchMap$com$prisarel$antibot$SwitchedOption[SwitchedOption.FIFTH_CASE.ordinal()] = SwitchMapTables.optionCaseFive;
        } catch (NoSuchFieldError e) {}
        try {
            SwitchMapTables.$SwitchMap$com$prisarel$antibot$SwitchedOption[SwitchedOption.SIXTH_CASE.ordinal()] = SwitchMapTables.optionCaseSix;
        } catch (NoSuchFieldError e) {}
        try {
            // The last entry is guarded like the others, so an error here is swallowed and leaves
            // this slot at 0.
            SwitchMapTables.$SwitchMap$com$prisarel$antibot$SwitchedOption[SwitchedOption.SEVENTH_CASE.ordinal()] = SwitchMapTables.optionCaseSeven;
        } catch (NoSuchFieldError e) {}
    }
}
