/*
 * Static state only: an entries array left null and two private counters.
 */
package com.prisarel.antibot;

class EntryTable {

    static int[] entries;
    private static int hits;
    private static int misses;
}
