/*
 * Package-private holder of private static ints and one shared static int array.
 */
package com.prisarel.antibot;

class SharedCounters {

    private static int count;
    static int[] counters;
    private static int base;
    private static int step;
}
