/*
 * Allocates a buffer from an allocator using a template buffer, and copies one buffer's contents
 * into another.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public interface BufferCodec7 {
    ByteBuf allocate(ByteBufAllocator alloc, ByteBuf template);
    void copyInto(ByteBuf source, ByteBuf target);
}
