/*
 * Holds private static int fields and two package-visible int arrays. It has no methods.
 */
package com.prisarel.antibot;

class EnumSwitchMaps5 {

    private static int maskA;
    private static int maskB;
    private static int maskC;
    private static int maskD;
    private static int maskE;
    private static int maskF;
    private static int maskI;
    private static int maskJ;
    static int[] tableQ;
    static int[] tableR;
}
