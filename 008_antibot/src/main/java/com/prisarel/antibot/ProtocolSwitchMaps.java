/*
 * When first initialized, this class sets the CODE_A and CODE_B fields on SwitchMapHolder21.
 */
package com.prisarel.antibot;

class ProtocolSwitchMaps {

    private static int flagJ;
    private static int flagK;

    static {
        SwitchMapHolder21.CODE_A = (262144 >>> 18 | 262144 << ~18 + 1) & ~0;
        SwitchMapHolder21.CODE_B = Integer.reverse(1073741824);
    }
}
