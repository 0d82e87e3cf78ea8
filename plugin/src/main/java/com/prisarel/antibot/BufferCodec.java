/*
 * Two-way buffer transform: encode is given an allocator to produce its output, while decode
 * writes into a destination the caller provides.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public interface BufferCodec {
   ByteBuf encode(ByteBufAllocator alloc, ByteBuf source);

   void decode(ByteBuf source, ByteBuf destination);
}
