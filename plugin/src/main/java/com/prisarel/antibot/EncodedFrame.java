/*
 * Holds one frame's packet id, flags, payload reference and the offset and length within it, with
 * no checks.
 */
package com.prisarel.antibot;

public class EncodedFrame {

    int packetId;
    int flags;
    int length;
    int offset;
    byte[] payload;

    /**
     * Takes offset before length, the reverse of the field order.
     */
    public EncodedFrame(int packetId, int flags, int offset, int length, byte[] payload) {

        this.packetId = packetId;
        this.flags = flags;
        this.offset = offset;
        this.length = length;
        this.payload = payload;
    }
}
