/*
 * Static initializer sets two codes on SwitchMapHolder21 when this class is first initialized; the
 * fields here keep their default values.
 */
package com.prisarel.antibot;

class CipherModeMap {
    private static int firstCode;
    static int[] codes;
    private static int secondCode;

    // Case indices of the switch map
    static {
        SwitchMapHolder21.CODE_A = (262144 >>> 18 | 262144 << ~18 + 1) & ~0;
        SwitchMapHolder21.CODE_B = Integer.reverse(1073741824);
    }
}
