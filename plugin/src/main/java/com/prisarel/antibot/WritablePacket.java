/*
 * Contract for objects that serialize into a Netty ByteBuf and can be cleared, plus a helper that
 * sizes a VarInt.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface WritablePacket {
    void writeTo(ByteBuf buf);
    /**
     * Counts the bytes of a VarInt that carries 7 bits per byte. For example, 300 has no bits at
     * position 14 or above, so it takes 2 bytes; any negative int has bit 31 set, so it takes 5.
     */
    static int varIntSize(int value) {
        if ((value & (0xFFFFFFFF << 7)) == 0) {
            return 1;
        } else if ((value & (0xFFFFFFFF << 14)) == 0) {
            return 2;
        } else if ((value & (0xFFFFFFFF << 21)) == 0) {
            return 3;
        } else if ((value & (0xFFFFFFFF << 28)) == 0) {
            return 4;
        } else {
            return 5;
        }
    }
    void clear();
}
