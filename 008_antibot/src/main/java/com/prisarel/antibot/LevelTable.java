/*
 * Class initialization sets SwitchMapHolder21.CODE_A to 1 and CODE_B to 2; levels stays null.
 */
package com.prisarel.antibot;

class LevelTable {

    static int[] levels;

    static {
        SwitchMapHolder21.CODE_A = (262144 >>> 18 | 262144 << ~18 + 1) & ~0;
        SwitchMapHolder21.CODE_B = Integer.reverse(1073741824);
    }

    private static int counter;
}
