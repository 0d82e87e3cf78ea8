/*
 * Contract for writing VarInt and short values into a Netty buffer.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface BufferWriter {

    void writeVarInt(ByteBuf buf, int value);

    void writeShort(ByteBuf buf, int value);
}
