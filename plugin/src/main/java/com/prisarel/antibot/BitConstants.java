/*
 * Declares package-level static state: three private int fields and a shared int array.
 */
package com.prisarel.antibot;

@SuppressWarnings("unused")
class BitConstants {
    private static int bitMask;
    static int[] bitTable;
    private static int bitCount;
    private static int totalBits;
}
