/*
 * Builds a table from the ordinals of MappedEnum constants to integer case values, filled once
 * when the class is initialised. Each entry is assigned in its own try block. If a constant is
 * missing from MappedEnum at run time, the NoSuchFieldError is caught and only that slot stays
 * zero.
 */
package com.prisarel.antibot;

// Maps enum constants to the case numbers of a switch statement.
class EnumSwitchMaps2 {
      /**
       * Indexed by ordinal and sized to the number of MappedEnum constants, so any constant
       * without an assignment below reads as 0.
       */
      static final int[] switchMap;
    /**
     * These static fields run in textual order before the static block, so every case value is set
     * before the table is filled.
     */
    private static int caseOne = Integer.reverse(Integer.MIN_VALUE);
    private static int caseTwo = (4194304 >>> 53 | 4194304 << -53) & ~0;
    private static int caseThree = Integer.reverse(-1073741824);
    private static int caseFour = Integer.reverse(536870912);
    private static int caseFive = Integer.reverse(-1610612736);
    private static int caseSix = Integer.reverse(1610612736);
    private static int caseSeven = Integer.reverse(-536870912);
    private static int caseEight = Integer.reverse(268435456);
    private static int caseNine = 9216 >>> 234 | 9216 << ~234 + 1;

    static {
        // values() is used here only for its length, so the table covers every constant the enum
        // has at run time.
        switchMap = new int[MappedEnum.values().length];
        try {
            switchMap[MappedEnum.CASE_ONE.ordinal()] = caseOne;
        } catch (NoSuchFieldError e) {}
        try {
            switchMap[MappedEnum.CASE_TWO.ordinal()] = caseTwo;
        } catch (NoSuchFieldError e) {}
        try {
            switchMap[MappedEnum.CASE_THREE.ordinal()] = caseThree;
        } catch (NoSuchFieldError e) {}
        try {
            switchMap[MappedEnum.CASE_FOUR.ordinal()] = caseFour;
        } catch (NoSuchFieldError e) {}
        try {
            switchMap[MappedEnum.CASE_FIVE.ordinal()] = caseFive;
        } catch (NoSuchFieldError e) {}
        try {
            switchMap[MappedEnum.CASE_SIX.ordinal()] = caseSix;
        } catch (NoSuchFieldError e) {}
        try {
            switchMap[MappedEnum.CASE_SEVEN.ordinal()] = caseSeven;
        } catch (NoSuchFieldError e) {}
        try {
            switchMap[MappedEnum.CASE_EIGHT.ordinal()] = caseEight;
        } catch (NoSuchFieldError e) {}
        try {
            switchMap[MappedEnum.CASE_NINE.ordinal()] = caseNine;
        } catch (NoSuchFieldError e) {}
    }

}
