/*
 * Packet contract for resetting state and writing into a buffer, plus a helper for the encoded
 * VarInt length.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface Packet3 {

    void reset();

    static int varIntSize(int value) {
        // Each VarInt byte carries seven bits, so each mask checks for set bits above 7, 14, 21 or
        // 28. For example, 300 needs 2 bytes, and negative values always need 5.
        if ((value & -0x80) == 0) {
            return 1;
        } else if ((value & -0x4000) == 0) {
            return 2;
        } else if ((value & -0x200000) == 0) {
            return 3;
        } else {
            return (value & 0xF0000000) == 0 ? 4 : 5;
        }
    }

    void write(ByteBuf uncompressed);
}
