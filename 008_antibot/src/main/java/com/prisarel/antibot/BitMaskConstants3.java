/*
 * Fills SwitchMaps when this class first initializes. It first computes each case value into a
 * SwitchMaps static field, using bit rotations or bit reversal. It then builds one int array per
 * enum, StateKind and CheckType, indexed by ordinal and holding those values. The case values must
 * be set before the arrays, since each array slot copies the field's value at that moment.
 */
package com.prisarel.antibot;

// Inicializa os índices de caso e as tabelas de switch de SwitchMaps
class BitMaskConstants3 {
    private static int sparseMaskE;
    private static int sparseMaskD;
    static int[] reversedMaskJ;
    private static int reversedMaskC;
    private static int reversedMaskG;
    static int[] indexTable;
    private static int shiftMaskH;
    private static int maskF;
    private static int shiftMaskI2;
    private static int shiftMaskJ2;
    private static int reversedMaskA;

    static {
        // Integer.reverse mirrors the bit order, so a single set bit at position n moves to
        // position 31 - n.
        SwitchMaps.stateSecondCase = Integer.reverse(Integer.MIN_VALUE);
        // Java uses only the low five bits of an int shift count, so x >>> n | x << -n (or << ~n +
        // 1, the same negation) rotates right by n mod 32, and & ~0 keeps every bit.
        SwitchMaps.checkSecondCase = (8388608 >>> 247 | 8388608 << ~247 + 1) & ~0;
        SwitchMaps.checkThirdCase = Integer.reverse(1073741824);
        SwitchMaps.checkFourthCase = 3145728 >>> 244 | 3145728 << -244;
        SwitchMaps.checkFifthCase = 1048576 >>> 242 | 1048576 << -242;
        SwitchMaps.checkSixthCase = (640 >>> 231 | 640 << -231) & ~0;
        SwitchMaps.checkSeventhCase = Integer.reverse(1610612736);
        SwitchMaps.checkEighthCase = (917504 >>> 209 | 917504 << ~209 + 1) & ~0;
        SwitchMaps.checkNinthCase = (2097152 >>> 50 | 2097152 << -50) & ~0;
        SwitchMaps.checkTenthCase = Integer.reverse(-1879048192);
        // Sized by the enum's constant count, so every ordinal has a slot, and slots not assigned
        // below stay 0.
        SwitchMaps.$SwitchMap$com$prisarel$antibot$StateKind = new int[StateKind.values().length];
        // NoSuchFieldError means the enum has no such constant at run time; that entry is skipped
        // and the remaining assignments still run.
        try {
            SwitchMaps.$SwitchMap$com$prisarel$antibot$StateKind[StateKind.SECOND.ordinal()] = SwitchMaps.stateSecondCase;
        } catch (NoSuchFieldError e) {}
        SwitchMaps.$SwitchMap$com$prisarel$antibot$CheckType = new int[CheckType.values().length];
        try {
            SwitchMaps.$SwitchMap$com$prisarel$antibot$CheckType[CheckType.SECOND.ordinal()] = SwitchMaps.checkSecondCase;
        } catch (NoSuchFieldError e) {}
        try {
            SwitchMaps.$SwitchMap$com$prisarel$antibot$CheckType[CheckType.THIRD.ordinal()] = SwitchMaps.checkThirdCase;
        } catch (NoSuchFieldError e) {}
        try {
            SwitchMaps.$SwitchMap$com$prisarel$antibot$CheckType[CheckType.FOURTH.ordinal()] = SwitchMaps.checkFourthCase;
        } catch (NoSuchFieldError e) {}
        try {
            SwitchMaps.$SwitchMap$com$prisarel$antibot$CheckType[CheckType.FIFTH.ordinal()] = SwitchMaps.checkFifthCase;
        } catch (NoSuchFieldError e) {}
        try {
            SwitchMaps.$SwitchMap$com$prisarel$antibot$CheckType[CheckType.SIXTH.ordinal()] = SwitchMaps.checkSixthCase;
        } catch (NoSuchFieldError e) {}
        try {
            SwitchMaps.$SwitchMap$com$prisarel$antibot$CheckType[CheckType.SEVENTH.ordinal()] = SwitchMaps.checkSeventhCase;
        } catch (NoSuchFieldError e) {}
        try {
            SwitchMaps.$SwitchMap$com$prisarel$antibot$CheckType[CheckType.EIGHTH.ordinal()] = SwitchMaps.checkEighthCase;
        } catch (NoSuchFieldError e) {}
        try {
            SwitchMaps.$SwitchMap$com$prisarel$antibot$CheckType[CheckType.NINTH.ordinal()] = SwitchMaps.checkNinthCase;
        } catch (NoSuchFieldError e) {}
        try {
            SwitchMaps.$SwitchMap$com$prisarel$antibot$CheckType[CheckType.TENTH.ordinal()] = SwitchMaps.checkTenthCase;
        } catch (NoSuchFieldError e) {}
    }
}
