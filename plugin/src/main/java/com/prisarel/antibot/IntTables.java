/*
 * Holds a package-visible int array, values, that other classes in this package can read.
 */
package com.prisarel.antibot;

class IntTables {

	static int[] values;
    private static int countA;
    private static int countB;
    private static int countC;
    private static int countD;

}
