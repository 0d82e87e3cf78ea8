/*
 * Implements ByteWriter without adding methods, and holds three private static ints that are never
 * assigned here.
 */
package com.prisarel.antibot;

public class CounterHolder implements ByteWriter {

    private static int reservedA;
    private static int reservedB;
    private static int reservedC;
}
