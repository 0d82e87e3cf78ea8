/*
 * Holder of a package-visible static int array and one private static int.
 */
package com.prisarel.antibot;

class CipherTablesB {
    static int[] values;

    private static int keyA;
}
