/*
 * Ten static int fields plus a volatile pendingWrites, whose writes other threads see at once.
 */
package com.prisarel.antibot;

public class BitFlags7 {
    private static int bitG;
    private static int bitK;
    private static int bitE;
    private static int bitA;
    private static int bitH;
    private volatile int pendingWrites;
    private static int bitI;
    private static int bitJ;
    private static int bitB;
    private static int bitD;
    private static int bitF;
}
