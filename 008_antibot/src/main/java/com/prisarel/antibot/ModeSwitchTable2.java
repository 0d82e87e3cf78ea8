/*
 * Sets SwitchMapHolder5.firstCode to 1 and secondCode to 2 at class load.
 */
package com.prisarel.antibot;

class ModeSwitchTable2 {
    private static int maxBound;
    private static int minBound;

    static int[] switchMap;

    static {
        SwitchMapHolder5.firstCode = 1;
        SwitchMapHolder5.secondCode = 2;
    }
}
