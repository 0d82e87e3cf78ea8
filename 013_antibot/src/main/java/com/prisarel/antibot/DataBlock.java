/*
 * Holds a byte array with an origin point, a length and a stride, all set once by the constructor
 * and left package-visible and mutable.
 */
package com.prisarel.antibot;

public class DataBlock {

    int originY;
    int originX;
    int stride;
    byte[] data;
    int length;

    public DataBlock(int originX, int originY, int length, int stride,
                     byte[] data) {

        this.originX = originX;

        this.originY = originY;

        this.length = length;

        this.stride = stride;

        this.data = data;
    }
}
