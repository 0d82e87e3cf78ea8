/*
 * Holds a shared int table and two private seeds, none assigned here.
 */
package com.prisarel.antibot;

class SeedTables {

    static int[] tableK;

    private static int seedA, seedB;
}
