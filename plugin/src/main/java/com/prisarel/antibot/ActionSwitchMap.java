/*
 * Holds two static int values worked out by bit operations, giving 1 and 2.
 */
package com.prisarel.antibot;

@SuppressWarnings("unused")
class ActionSwitchMap {

    static int lowBit = Integer.reverse(Integer.MIN_VALUE);
    static int rotated = (1024 >>> 169 | 1024 << -169) & ~0;

}
