/*
 * Declares a two-way ByteBuf contract in which encode takes an allocator and a source and returns
 * a buffer, while decode takes a source and an output buffer.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public interface BufferCodec3 {

    ByteBuf encode(ByteBufAllocator alloc, ByteBuf source);

    void decode(ByteBuf source, ByteBuf output);
}
