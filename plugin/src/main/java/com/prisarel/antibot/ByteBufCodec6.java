/*
 * Netty buffer codec contract: encode using an allocator, and copy between buffers.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public interface ByteBufCodec6 {
    ByteBuf encode(ByteBufAllocator allocator, ByteBuf data);

    void copy(ByteBuf source, ByteBuf target);
}
