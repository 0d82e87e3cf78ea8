/*
 * Holds seven private static int slots and one package-visible static int array, with no methods.
 */
package com.prisarel.antibot;

class Counters2 {

    private static int slotF;
    private static int slotC;
    static int[] sharedSlots;
    private static int slotD;
    private static int slotE;
    private static int slotG;
    private static int slotA;
    private static int slotB;
}
