/*
 * Declares two buffer operations: encode produces a buffer from str using the given allocator, and
 * transfer works from an origin buffer into a destination buffer.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public interface ByteBufTransformer {

    ByteBuf encode(ByteBufAllocator allocator, ByteBuf str);

    void transfer(ByteBuf origin, ByteBuf destination);
}
