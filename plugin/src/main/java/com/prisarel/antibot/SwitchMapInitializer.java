/*
 * Builds two int arrays that turn PrimaryKind and SecondaryKind ordinals into case numbers. It
 * computes each case number once when the class loads, then stores it at its constant's ordinal.
 */
package com.prisarel.antibot;

// Lookup tables that map enum ordinals to the case numbers used by switch statements.
class SwitchMapInitializer {
    private static int secondarySecondCase;
    private static int primaryFirstCase;
    private static int secondarySixthCase;
    private static int secondarySeventhCase;
    private static int primaryThirdCase;
    private static int secondaryFourthCase;
    private static int secondaryThirdCase;
    /**
     * Indexed by PrimaryKind ordinal. Any slot that is not assigned keeps the int default of zero.
     */
    static int[] primaryKindSwitchMap;
    static int[] secondaryKindSwitchMap;
    private static int secondaryFifthCase;
    private static int primarySecondCase;
    private static int secondaryFirstCase;

    static {
        // Integer.reverse mirrors the bit order. A pair of opposite shifts ORed together forms a
        // rotation, because Java uses only the low five bits of a shift distance. This is why
        // negative distances such as ~74 + 1 still work.
        primaryFirstCase = Integer.reverse(Integer.MIN_VALUE);
        primarySecondCase = 1 >>> 31 | 1 << -31;
        primaryThirdCase = Integer.reverse(-1073741824);
        secondaryFirstCase = 1024 >>> 74 | 1024 << ~74 + 1;
        secondarySecondCase = 16 >>> 227 | 16 << ~227 + 1;
        secondaryThirdCase = Integer.reverse(-1073741824);
        secondaryFourthCase = Integer.reverse(536870912);
        secondaryFifthCase = Integer.reverse(-1610612736);
        // The & ~0 mask keeps every bit, so the value is just the rotation result.
        secondarySixthCase = (25165824 >>> 22 | 25165824 << -22) & ~0;
        secondarySeventhCase = (234881024 >>> 121 | 234881024 << ~121 + 1) & ~0;

        // Sizing from values() keeps every ordinal in range.
        primaryKindSwitchMap = new int[PrimaryKind.values().length];
        try {
            // Each assignment has its own NoSuchFieldError catch. If a constant is missing at run
            // time, that slot stays zero and the rest are still filled.
            primaryKindSwitchMap[PrimaryKind.FIRST.ordinal()] = primaryFirstCase;
        } catch (NoSuchFieldError e) {}
        try {
            primaryKindSwitchMap[PrimaryKind.SECOND.ordinal()] = primarySecondCase;
        } catch (NoSuchFieldError e) {}
        try {
            primaryKindSwitchMap[PrimaryKind.THIRD.ordinal()] = primaryThirdCase;
        } catch (NoSuchFieldError e) {}

        // Filled the same way, with one slot per SecondaryKind ordinal.
        secondaryKindSwitchMap = new int[SecondaryKind.values().length];
        try {
            secondaryKindSwitchMap[SecondaryKind.FIRST.ordinal()] = secondaryFirstCase;
        } catch (NoSuchFieldError e) {}
        try {
            secondaryKindSwitchMap[SecondaryKind.SECOND.ordinal()] = secondarySecondCase;
        } catch (NoSuchFieldError e) {}
        try {
            secondaryKindSwitchMap[SecondaryKind.THIRD.ordinal()] = secondaryThirdCase;
        } catch (NoSuchFieldError e) {}
        try {
            secondaryKindSwitchMap[SecondaryKind.FOURTH.ordinal()] = secondaryFourthCase;
        } catch (NoSuchFieldError e) {}
        try {
            secondaryKindSwitchMap[SecondaryKind.FIFTH.ordinal()] = secondaryFifthCase;
        } catch (NoSuchFieldError e) {}
        try {
            secondaryKindSwitchMap[SecondaryKind.SIXTH.ordinal()] = secondarySixthCase;
        } catch (NoSuchFieldError e) {}
        try {
            secondaryKindSwitchMap[SecondaryKind.SEVENTH.ordinal()] = secondarySeventhCase;
        } catch (NoSuchFieldError e) {}
    }
}
