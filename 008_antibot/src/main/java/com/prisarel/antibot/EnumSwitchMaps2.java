/*
 * Sets four fields of SwitchMapHolder25 when this class is first initialized.
 */
package com.prisarel.antibot;

class EnumSwitchMaps2 {

    static int[] switchTable;
    private static int secondCase;
    private static int firstCase;
    private static int thirdCase;
    private static int fourthCase;

    // Ordinal values used by the enum switch table
    static {
        // Integer.reverse moves the top bit to bit 0, giving 1; the next line rotates 128 right by
        // 6 (70 mod 32) to give 2, and the last two reverse to 3 and 4.
        SwitchMapHolder25.flagA = Integer.reverse(Integer.MIN_VALUE);
        SwitchMapHolder25.flagB = 128 >>> 70 | 128 << -70;
        SwitchMapHolder25.flagC = Integer.reverse(-1073741824);
        SwitchMapHolder25.flagD = Integer.reverse(536870912);
    }
}
