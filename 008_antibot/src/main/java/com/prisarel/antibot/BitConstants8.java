/*
 * Fills the Stage and Category ordinal tables in EnumSwitchMaps4 when this class is first
 * initialised. Each case label is computed from a bit expression and stored in an EnumSwitchMaps4
 * field. It is then written at the slot of the matching enum constant's ordinal. Stage gets labels
 * 1 to 3 and Category gets labels 1 to 7. Constants left out keep 0, which a switch reading the
 * table treats as no matching case. The labels are assigned first because the table writes read
 * those fields.
 */
package com.prisarel.antibot;

class BitConstants8 {

    private static int constantQ;

    private static int constantI;

    private static int constantJ;

    private static int constantC;

    private static int constantG;

    static int[] tableR;

    static int[] tableQ;

    private static int constantH;

    private static int constantB;

    static {
        // Case labels and ordinal tables for switches over Stage and Category
        EnumSwitchMaps4.stageSecondCase = Integer.reverse(Integer.MIN_VALUE);
        // 1 >>> 31 is 0, and a shift of -31 uses only its low five bits, so 1 << 1 gives 2.
        EnumSwitchMaps4.stageThirdCase = 1 >>> 31 | 1 << -31;
        EnumSwitchMaps4.stageFourthCase = Integer.reverse(-1073741824);
        // The two shift counts sum to a multiple of 32, so together they rotate the value. 74 & 31
        // is 10, so 1024 >>> 10 is 1, and 1024 << 22 overflows to 0, giving 1.
        EnumSwitchMaps4.categoryNinthCase = 1024 >>> 74 | 1024 << ~74 + 1;
        EnumSwitchMaps4.categoryThirtySeventhCase = 16 >>> 227 | 16 << ~227 + 1;
        EnumSwitchMaps4.categoryFifteenthCase = Integer.reverse(-1073741824);
        EnumSwitchMaps4.categorySeventhCase = Integer.reverse(536870912);
        EnumSwitchMaps4.categoryThirtyFirstCase = Integer.reverse(-1610612736);
        // 25165824 is 3 * 2^23, so >>> 22 gives 6 and << 10 overflows to 0; the & ~0 leaves 6
        // unchanged.
        EnumSwitchMaps4.categoryThirtyThirdCase = (25165824 >>> 22 | 25165824 << -22) & ~0;
        EnumSwitchMaps4.categoryTenthCase = (234881024 >>> 121 | 234881024 << ~121 + 1) & ~0;
        // Sized from values() so every ordinal has a slot, with unset slots left at 0.
        EnumSwitchMaps4.$SwitchMap$com$prisarel$antibot$Stage = new int[Stage.values().length];
        // Each write sits in its own try, so a constant missing from the enum at run time throws
        // NoSuchFieldError for that entry only and the rest are still filled.
        try {
            EnumSwitchMaps4.$SwitchMap$com$prisarel$antibot$Stage[Stage.SECOND.ordinal()] = EnumSwitchMaps4.stageSecondCase;
        } catch (NoSuchFieldError e) {}
        try {
            EnumSwitchMaps4.$SwitchMap$com$prisarel$antibot$Stage[Stage.THIRD.ordinal()] = EnumSwitchMaps4.stageThirdCase;
        } catch (NoSuchFieldError e) {}
        try {
            EnumSwitchMaps4.$SwitchMap$com$prisarel$antibot$Stage[Stage.FOURTH.ordinal()] = EnumSwitchMaps4.stageFourthCase;
        } catch (NoSuchFieldError e) {}
        EnumSwitchMaps4.$SwitchMap$com$prisarel$antibot$Category = new int[Category.values().length];
        try {
            EnumSwitchMaps4.$SwitchMap$com$prisarel$antibot$Category[Category.NINTH.ordinal()] = EnumSwitchMaps4.categoryNinthCase;
        } catch (NoSuchFieldError e) {}
        try {
            EnumSwitchMaps4.$SwitchMap$com$prisarel$antibot$Category[Category.THIRTY_SEVENTH.ordinal()] = EnumSwitchMaps4.categoryThirtySeventhCase;
        } catch (NoSuchFieldError e) {}
        try {
            EnumSwitchMaps4.$SwitchMap$com$prisarel$antibot$Category[Category.FIFTEENTH.ordinal()] = EnumSwitchMaps4.categoryFifteenthCase;
        } catch (NoSuchFieldError e) {}
        try {
            EnumSwitchMaps4.$SwitchMap$com$prisarel$antibot$Category[Category.SEVENTH.ordinal()] = EnumSwitchMaps4.categorySeventhCase;
        } catch (NoSuchFieldError e) {}
        try {
            EnumSwitchMaps4.$SwitchMap$com$prisarel$antibot$Category[Category.THIRTY_FIRST.ordinal()] = EnumSwitchMaps4.categoryThirtyFirstCase;
        } catch (NoSuchFieldError e) {}
        try {
            EnumSwitchMaps4.$SwitchMap$com$prisarel$antibot$Category[Category.THIRTY_THIRD.ordinal()] = EnumSwitchMaps4.categoryThirtyThirdCase;
        } catch (NoSuchFieldError e) {}
        try {
            EnumSwitchMaps4.$SwitchMap$com$prisarel$antibot$Category[Category.TENTH.ordinal()] = EnumSwitchMaps4.categoryTenthCase;
        } catch (NoSuchFieldError e) {}
    }
}
