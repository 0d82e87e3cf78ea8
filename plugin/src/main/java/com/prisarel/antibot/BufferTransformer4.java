/*
 * Contract for building a new ByteBuf from a source buffer using the allocator it is given.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public interface BufferTransformer4 {

    ByteBuf transform(ByteBufAllocator allocator, ByteBuf source);
}
