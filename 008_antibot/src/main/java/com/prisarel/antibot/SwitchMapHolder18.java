/*
 * Holds a table, indexed by Stage ordinal, of the case numbers that a switch over Stage reads. The
 * table is filled once when the class initializes.
 */
package com.prisarel.antibot;

class SwitchMapHolder18 {

    static int[] switchMap;
    private static int signBit;
    private static int mask1024;

    // Maps enum constants to switch case numbers; constants missing at runtime are skipped.
    static {
        SwitchMapHolder16.signBit = Integer.reverse(-2147483648);
        // An int shift keeps only the low five bits of its count, so this rotate reduces to fixed
        // shifts of 1024.
        SwitchMapHolder16.mask1024 = (1024 >>> 169 | 1024 << -169) & ~0;
        SwitchMapHolder16.$SwitchMap$com$prisarel$antibot$Stage = new int[Stage.values().length];
        try {
            SwitchMapHolder16.$SwitchMap$com$prisarel$antibot$Stage[Stage.FIRST.ordinal()] = SwitchMapHolder16.signBit;
        } catch (NoSuchFieldError ignored) {}
        try {
            SwitchMapHolder16.$SwitchMap$com$prisarel$antibot$Stage[Stage.SECOND.ordinal()] = SwitchMapHolder16.mask1024;
        } catch (NoSuchFieldError ignored) {}
    }
}
