/*
 * Holder of a package-visible static int array alongside four private static ints.
 */
package com.prisarel.antibot;

class CipherTablesA {
    static int[] values;

    private static int keyA;
    private static int keyB;
    private static int keyC;
    private static int keyD;
}
