/*
 * Transforms packet bytes: encode returns a buffer built from raw input, and decode writes into
 * out.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public interface PacketCodec {

    ByteBuf encode(ByteBufAllocator allocator, ByteBuf rawBuf);

    void decode(ByteBuf encoded, ByteBuf out);
}
