package com.prisarel.antibot;

public class PacketData {

    int originX;
    int originY;
    int length;
    byte[] payload;
    int stride;

    /**
     * Keeps the given payload array reference itself, without copying it.
     */
    public PacketData(int originX, int originY, int length, int stride, byte[] payload) {
        this.originX = originX;
        this.originY = originY;
        this.length = length;
        this.stride = stride;
        this.payload = payload;
    }
}
