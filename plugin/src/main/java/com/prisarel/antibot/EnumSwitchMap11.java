/*
 * Two static ints: limit evaluates to 1 and mask to 2.
 */
package com.prisarel.antibot;

class EnumSwitchMap11 {

    static int limit = 1048576 >>> 20 | 1048576 << ~20 + 1;
    static int mask = (1024 >>> 41 | 1024 << -41) & ~0;
}
