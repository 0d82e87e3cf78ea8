/*
 * Holds four private static int fields and a shared static int array, cache, which is null until
 * something assigns it.
 */
package com.prisarel.antibot;

class CounterState {

    private static int firstSlot;
    private static int secondSlot;
    private static int thirdSlot;
    private static int fourthSlot;
    static int[] cache;

}
