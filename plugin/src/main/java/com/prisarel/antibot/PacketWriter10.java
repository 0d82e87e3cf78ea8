/*
 * Writes a byte or a short value into a Netty buffer.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface PacketWriter10 {

    void writeByte(ByteBuf dst, int v);

    void writeShort(ByteBuf dst, int v);
}
