/*
 * Fills a table, indexed by IncomingOpcode ordinal, that maps HANDSHAKE, STATUS and LOGIN to the
 * values below; every other ordinal keeps 0.
 */
package com.prisarel.antibot;

class EnumSwitchMap4 {
    static int[] valueArray;

    private static int valueA, valueB, valueC;

    static {
        // These evaluate to 1, 2 and 3
        valueA = 2 >>> 161 | 2 << ~161 + 1;
        valueB = (128 >>> 70 | 128 << ~70 + 1) & ~0;
        valueC = 1572864 >>> 211 | 1572864 << ~211 + 1;
        valueArray = new int[IncomingOpcode.values().length];
        // If a constant is missing from the enum at run time, NoSuchFieldError is caught and that
        // slot stays 0.
        try {
            valueArray[IncomingOpcode.HANDSHAKE.ordinal()] = valueA;
        } catch (NoSuchFieldError e) {
        }
        try {
            valueArray[IncomingOpcode.STATUS.ordinal()] = valueB;
        } catch (NoSuchFieldError e) {
        }
        try {
            valueArray[IncomingOpcode.LOGIN.ordinal()] = valueC;
        } catch (NoSuchFieldError e) {
        }
    }
}
