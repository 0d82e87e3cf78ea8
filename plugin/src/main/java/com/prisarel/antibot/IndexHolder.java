/*
 * Holds a package-visible static int array, slots, beside two private static counters.
 */
package com.prisarel.antibot;

class IndexHolder {

    private static int firstCounter;

    static int[] slots;

    private static int secondCounter;
}
