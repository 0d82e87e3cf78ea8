/*
 * Holds two private cached ints and a shared int table, none assigned here.
 */
package com.prisarel.antibot;

class LookupTables4 {

    private static int cachedC, cachedE;

    static int[] tableM;


}
