/*
 * Holds one shared static int array, null until other code assigns it.
 */
package com.prisarel.antibot;

class LookupTables5 {

    static int[] table;
}
