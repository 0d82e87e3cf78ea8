/*
 * Holds a private seed and a shared int table, neither assigned here.
 */
package com.prisarel.antibot;

class ConstantsHolder6 {
    private static int seed;
    static int[] lookupTable;
}
