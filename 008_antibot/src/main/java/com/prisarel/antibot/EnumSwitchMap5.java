/*
 * Builds a lookup array from each KeyKind ordinal to a case number: ENABLED is 1, ALL is 2 and
 * DISABLED is 3.
 */
package com.prisarel.antibot;

// Case indices for switches over KeyKind.
class EnumSwitchMap5 {

    static int[] switchMap;

    private static int ENABLED_FLAG;
    private static int ALL_FLAGS;
    private static int DISABLED_FLAG;

    static {
        ENABLED_FLAG = 1;
        ALL_FLAGS = 2;
        DISABLED_FLAG = 3;
        // The array is sized from KeyKind.values(), so an ordinal left unassigned keeps the
        // default 0, which matches no case.
        switchMap = new int[KeyKind.values().length];
        // Each assignment sits in its own try, so a missing constant's NoSuchFieldError leaves
        // only that slot at 0 and lets the static initializer finish.
        try {
            EnumSwitchMap5.switchMap[KeyKind.ENABLED.ordinal()] = ENABLED_FLAG;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            EnumSwitchMap5.switchMap[KeyKind.ALL.ordinal()] = ALL_FLAGS;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            EnumSwitchMap5.switchMap[KeyKind.DISABLED.ordinal()] = DISABLED_FLAG;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
    }
}
