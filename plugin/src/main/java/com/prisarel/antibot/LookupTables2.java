/*
 * Holds three package-visible int arrays and fourteen private ints; nothing here assigns them, so
 * the ints stay zero and the arrays null unless other code sets the arrays.
 */
package com.prisarel.antibot;

class LookupTables2 {

    private static int sixthPoolValue;
    private static int thirteenthPoolValue;
    static int[] tableB;
    static int[] tableA;
    private static int firstPoolValue;
    private static int eighthPoolValue;
    static int[] tableC;
    private static int twelfthPoolValue;
    private static int ninthPoolValue;
    private static int thirdPoolValue;
    private static int tenthPoolValue;
    private static int fifthPoolValue;
    private static int seventhPoolValue;
    private static int fourthPoolValue;
    private static int eleventhPoolValue;
    private static int fourteenthPoolValue;
    private static int secondPoolValue;

}
