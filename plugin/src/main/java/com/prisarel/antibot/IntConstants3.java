/*
 * Holds package-visible int arrays tableI and tableJ, null until assigned, beside private static
 * ints that default to zero.
 */
package com.prisarel.antibot;

class IntConstants3 {
    private static int offsetF;

    private static int offsetC;
    private static int offsetJ;
    private static int offsetA;
    private static int offsetD;
    private static int offsetH;

    private static int offsetI;
    static int[] tableI;

    private static int offsetB;
    private static int offsetE;
    static int[] tableJ;
}
