/*
 * Builds a new buffer from a source buffer with the given allocator, and merges an addition into a
 * composite buffer.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public interface BufferTransformer3 {

    ByteBuf transform(ByteBufAllocator allocator, ByteBuf source);

    void merge(ByteBuf composite, ByteBuf addition);
}
