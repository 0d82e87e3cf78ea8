/*
 * Defines a writer that writes into a Netty ByteBuf and can flush, plus a helper that computes a
 * VarInt's encoded length.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface PacketSerializer3 {

    void write(ByteBuf buf);

    void flush();

    /**
     * Each encoded byte carries 7 value bits, so the size is the first 7-bit boundary at or above
     * the highest set bit. For example, 300 needs 2 bytes, and a negative value always needs 5.
     */
    static int varIntSize(int varint) {
        if ((varint & (0xFFFFFFFF << 7)) == 0) {
            return 1;
        } else if ((varint & (0xFFFFFFFF << 14)) == 0) {
            return 2;
        } else if ((varint & (0xFFFFFFFF << 21)) == 0) {
            return 3;
        } else if ((varint & (0xFFFFFFFF << 28)) == 0) {
            return 4;
        }
        return 5;
    }
}
