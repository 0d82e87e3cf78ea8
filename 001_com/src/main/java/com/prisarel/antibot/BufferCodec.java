package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

/**
 * encode returns a buffer, and decode writes its result into out.
 */
public interface BufferCodec {

    ByteBuf encode(ByteBufAllocator allocator, ByteBuf buf);

    void decode(ByteBuf in, ByteBuf out);
}
