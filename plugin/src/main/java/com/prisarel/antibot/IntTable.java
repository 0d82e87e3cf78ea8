/*
 * Declares a package-visible static int array and three private static ints.
 */
package com.prisarel.antibot;

class IntTable {

    private static int seedValue;
    private static int mask;
    private static int shiftBits;
    static int[] lookupTable;

}
