/*
 * Holds a byte array with offsets, bit count and length, and declares no methods.
 */
package com.prisarel.antibot;

public class BitBuffer {
    private byte[] data;
    private int byteOffset;
    private int bitOffset;
    private int bitCount;
    private int length;
}
