/*
 * Holds only two private static int fields, derived by bit reversal, and declares no methods.
 */
package com.prisarel.antibot;

class SwitchMapHolder {
    private static int zeroOffset = Integer.reverse(0x40000000);
    private static int defaultThreshold = Integer.reverse(0x80000000);
}
