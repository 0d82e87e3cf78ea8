/*
 * Declares two private static ints and a package-visible static int array, all starting at their
 * default values.
 */
package com.prisarel.antibot;

class StateHolder {

    private static int threshold;
    static int[] buffer;
    private static int limit;
}
