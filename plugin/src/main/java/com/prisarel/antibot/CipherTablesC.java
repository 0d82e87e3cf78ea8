/*
 * Holder of a package-visible static int array alongside three private static ints.
 */
package com.prisarel.antibot;

class CipherTablesC {
    static int[] values;

    private static int keyA;
    private static int keyB;
    private static int keyD;
}
