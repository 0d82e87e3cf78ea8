/*
 * Fills the ten mode fields of EnumSwitchMaps4 when this class is initialized.
 */
package com.prisarel.antibot;

class ModeFlags {
    private static int fifthCase;
    private static int firstCase;
    private static int ninthCase;
    private static int tenthCase;
    private static int sixthCase;
    static int[] table;
    private static int eighthCase;
    private static int secondCase;
    private static int fourthCase;

    // Ordinal values used by the enum switch tables
    static {
        // The ten fields receive 1, 2, 3, 1, 2, 3, 4, 5, 6, 7 in order; for example, -1610612736
        // has bits 31 and 29 set, and reversing them gives 5.
        EnumSwitchMaps4.mode1 = Integer.reverse(Integer.MIN_VALUE);
        EnumSwitchMaps4.mode2 = 1 >>> 31 | 1 << -31;
        EnumSwitchMaps4.mode3 = Integer.reverse(-1073741824);
        // Java masks shift counts to five bits, so x >>> n | x << -n rotates right by n mod 32:
        // 1024 rotated by 10 gives 1, and 234881024 rotated by 25 gives 7; & ~0 masks with all
        // ones and changes nothing.
        EnumSwitchMaps4.mode4 = 1024 >>> 74 | 1024 << ~74 + 1;
        EnumSwitchMaps4.mode5 = 16 >>> 227 | 16 << ~227 + 1;
        EnumSwitchMaps4.mode6 = Integer.reverse(-1073741824);
        EnumSwitchMaps4.mode7 = Integer.reverse(536870912);
        EnumSwitchMaps4.mode8 = Integer.reverse(-1610612736);
        EnumSwitchMaps4.mode9 = (25165824 >>> 22 | 25165824 << -22) & ~0;
        EnumSwitchMaps4.mode10 = (234881024 >>> 121 | 234881024 << ~121 + 1) & ~0;
    }
}
