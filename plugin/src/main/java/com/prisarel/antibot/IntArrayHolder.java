/*
 * Holds a package-visible static int array and a private int, and initializes neither.
 */
package com.prisarel.antibot;

class IntArrayHolder {
    static int[] values;

    private static int cachedFlag;
}
