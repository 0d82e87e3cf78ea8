/*
 * Contract for a packet codec that can be reset and can encode into a Netty buffer. It also offers
 * a VarInt size helper.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface PacketCodec8 {

    void reset();

    /**
     * Counts the bytes of a 7-bits-per-byte VarInt by testing which high bits are set. For
     * example, 127 gives 1, 128 gives 2, and any negative value gives 5.
     */
    static int varIntSize(int value) {
        if ((value & 0xFFFFFF80) == 0)
            return 1;
        if ((value & 0xFFFFC000) == 0)
            return 2;
        if ((value & 0xFFE00000) == 0)
            return 3;
        if ((value & 0xF0000000) == 0)
            return 4;
        return 5;
    }

    void encode(ByteBuf buffer);
}
