/*
 * Contract for a packet that can be flushed and turned into a ByteBuf, plus a helper giving the
 * encoded length of a VarInt.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface Packet2 {

    void flush();

    ByteBuf toBuffer();

    static int varIntSize(int varInt) {
        // Each mask tests the bits above the next 7-bit group, so 300 needs 2 bytes, and any
        // negative value has its sign bit set and takes 5.
        if ((varInt & -128) == 0) {
            return 1;
        } else if ((varInt & -16384) == 0) {
            return 2;
        } else if ((varInt & -2097152) == 0) {
            return 3;
        } else {
            return (varInt & -268435456) == 0 ? 4 : 5;
        }
    }
}
