/*
 * Declares copying between Netty buffers and allocating a buffer from an allocator for a given
 * source buffer.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public interface BufferCodec2 {

    void copyInto(ByteBuf source, ByteBuf dest);

    ByteBuf allocate(ByteBufAllocator allocator, ByteBuf source);

}
