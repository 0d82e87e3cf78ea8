/*
 * Holds two static ints in a package-private class, computed by bit reversal and a rotate
 * expression.
 */
package com.prisarel.antibot;

class ModeSwitchMap {

    private static int mapValueA = Integer.reverse(Integer.MIN_VALUE);
    private static int mapValueB = (32768 >>> 110) | (32768 << -110);
}
