/*
 * Holds a static int array and a private static offset, with no methods.
 */
package com.prisarel.antibot;

class Tables {
    static int[] table;

    private static int offset;

}
