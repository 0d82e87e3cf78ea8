/*
 * Holds a static int table and three private static ints, with no methods.
 */
package com.prisarel.antibot;

class ObfuscationState {

    static int[] keyTable;
    private static int stateB;
    private static int stateA;
    private static int stateC;

}
