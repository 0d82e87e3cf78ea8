package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

/**
 * Represents a transformation that can be applied to a {@link ByteBuf}.
 */
public interface ByteBufTransform {

  ByteBuf transform(ByteBufAllocator allocator, ByteBuf buffer);

  void merge(ByteBuf input, ByteBuf output);
}
