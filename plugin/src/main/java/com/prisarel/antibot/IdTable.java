/*
 * Static state only: a values array left null and two private ints.
 */
package com.prisarel.antibot;

class IdTable {

    private static int first;
    private static int second;
    static int[] values;
}
