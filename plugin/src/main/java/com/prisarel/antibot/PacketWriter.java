/*
 * Writes single byte and short values, given as ints, into a Netty ByteBuf.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface PacketWriter {
    void writeByte(ByteBuf buf, int value);

    void writeShort(ByteBuf buf, int value);
}
