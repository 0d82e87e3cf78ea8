/*
 * Describes a packet backed by a Netty ByteBuf that can be cleared, and gives a helper that
 * returns how many bytes a VarInt encoding of an int takes.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface Packet {
    ByteBuf getBuffer();
    void clear();
    /**
     * Each VarInt byte carries 7 bits, so each test checks whether the value fits in 7, 14, 21 or
     * 28 bits; 300 fails the first mask but passes 0x3FFF and gives 2, and any negative value has
     * its top bits set and gives 5.
     */
    static int varIntSize(int value) {
        if ((value & ~0x7F) == 0) return 1;
        if ((value & ~0x3FFF) == 0) return 2;
        if ((value & ~0x1FFFFF) == 0) return 3;
        if ((value & ~0xFFFFFFF) == 0) return 4;
        return 5;
    }
}
