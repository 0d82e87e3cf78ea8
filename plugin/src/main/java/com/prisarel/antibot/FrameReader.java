/*
 * Declares only fields: four int positions and a byte array.
 */
package com.prisarel.antibot;

public class FrameReader {
    private int start, end, limit, size;
    private byte[] bytes;
}
