/*
 * Immutable-in-practice holder for one packet frame: an id, offset, length, flag bits and the
 * payload bytes, all set by the constructor.
 */
package com.prisarel.antibot;

public class PacketFrame {

    int id;
    int offset;
    int length;
    int flags;
    byte[] payload;

    public PacketFrame(int id, int offset, int length, int flags, byte[] payload) {
        this.id = id;
        this.offset = offset;
        this.length = length;
        this.flags = flags;
        this.payload = payload;
    }

}
