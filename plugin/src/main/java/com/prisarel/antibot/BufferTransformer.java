/*
 * Contract that maps a source ByteBuf to a result ByteBuf, given an allocator.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public interface BufferTransformer {

    ByteBuf transform(ByteBufAllocator allocator, ByteBuf source);
}
