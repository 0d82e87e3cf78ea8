/*
 * Declares five private ints and a package-visible int array, none initialized here, so the array
 * starts out null.
 */
package com.prisarel.antibot;

class ProtocolConstants4 {

    private static int valueA;
    private static int valueB;
    private static int valueC;
    private static int valueD;
    private static int valueE;

    static int[] lookupTable;
}
