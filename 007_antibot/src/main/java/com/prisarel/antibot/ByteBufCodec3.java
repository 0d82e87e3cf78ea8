/*
 * Pairs decode3, which takes input and output buffers, with encode, which receives an allocator.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public interface ByteBufCodec3 {
    public void decode3(ByteBuf in, ByteBuf out);

    public ByteBuf encode(ByteBufAllocator allocator, ByteBuf in);
}
