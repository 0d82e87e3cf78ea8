/*
 * Holds private static int flags and one package-visible int array, with no methods.
 */
package com.prisarel.antibot;

class IntConstants4 {

    private static int flagA;
    private static int flagB;
    private static int flagC;
    private static int flagD;
    private static int flagE;
    private static int flagF;
    private static int flagG;
    static int[] tableO;
}
