/*
 * Fills SwitchMapHolder's switch table, which has one slot per BranchType constant, so that
 * PRIMARY maps to case 1 and SECONDARY to case 2; any other ordinal keeps the default 0.
 */
package com.prisarel.antibot;

class EnumSwitchMap7 {
    static int[] switchTable;
    private static int firstValue;
    private static int secondValue;

    // maps the ordinals of BranchType to the case numbers of a switch
    static {
        // Reversing the bits of Integer.MIN_VALUE moves the sign bit to bit 0, giving 1.
        SwitchMapHolder.firstCase = Integer.reverse(Integer.MIN_VALUE);
        // Shift distances are taken mod 32: 1024 >>> 9 is 2, and 1024 << 23 overflows to 0, so the
        // OR is 2 and masking with ~0 keeps it at 2.
        SwitchMapHolder.secondCase = (1024 >>> 169 | 1024 << -169) & ~0;
        SwitchMapHolder.$SwitchMap$com$prisarel$antibot$BranchType = new int[BranchType.values().length];
        // Catching NoSuchFieldError lets class initialisation finish if this constant is missing
        // at runtime, leaving that slot 0.
        try {
            SwitchMapHolder.$SwitchMap$com$prisarel$antibot$BranchType[BranchType.PRIMARY.ordinal()] = SwitchMapHolder.firstCase;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            SwitchMapHolder.$SwitchMap$com$prisarel$antibot$BranchType[BranchType.SECONDARY.ordinal()] = SwitchMapHolder.secondCase;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
