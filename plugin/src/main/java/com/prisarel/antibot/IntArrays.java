/*
 * Holds three package-visible static int arrays, which start null, and eleven private static int
 * slots, which start at 0.
 */
package com.prisarel.antibot;

class IntArrays {

    static int[] forwardTable;
    static int[] hashTable;
    static int[] reverseTable;

    private static int firstSlot;
    private static int secondSlot;
    private static int thirdSlot;
    private static int fourthSlot;
    private static int fifthSlot;
    private static int sixthSlot;
    private static int seventhSlot;
    private static int eighthSlot;
    private static int ninthSlot;
    private static int tenthSlot;
    private static int eleventhSlot;

}
