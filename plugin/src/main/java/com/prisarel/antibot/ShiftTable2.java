/*
 * Holds one static int array, which stays null until something assigns it.
 */
package com.prisarel.antibot;

class ShiftTable2 {
    static int[] table;
}
