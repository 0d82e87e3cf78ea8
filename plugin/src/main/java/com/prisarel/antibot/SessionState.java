/*
 * Holds two static int counters, one private and one public, both starting at zero.
 */
package com.prisarel.antibot;

public class SessionState {

    private static int activeCount;
    public static int counter;

}
