/*
 * Declares a package-visible static int array and a private static counter.
 */
package com.prisarel.antibot;

class Tally {
    static int[] counts;
    private static int counter;
}
