/*
 * Contract for writing VarInt values and padding of a given length into Netty buffers.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface ByteBufWriter {

    void writeVarInt(ByteBuf buf, int value);

    void writePadding(ByteBuf buf, int length);

}
