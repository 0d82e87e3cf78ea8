/*
 * Contract for compressing one Netty buffer into a newly allocated one, and for decompressing
 * between two buffers.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public interface BufferCodec2 {
    ByteBuf compress(ByteBufAllocator byteBufAllocator, ByteBuf byteBuf);
    void decompress(ByteBuf byteBuf, ByteBuf other);
}
