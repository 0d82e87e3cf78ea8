/*
 * Holds only three private static int constants and an empty package-private constructor.
 */
package com.prisarel.antibot;

class ModeSwitchMap {
    private static int stateOne = 536870912 >>> 29 | 536870912 << ~29 + 1;
    private static int stateTwo = Integer.reverse(1073741824);
    private static int stateThree = Integer.reverse(-1073741824);

    ModeSwitchMap() {
    }
}
