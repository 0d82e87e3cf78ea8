/*
 * Declares two Netty buffer operations, transform and copyInto, and leaves their behavior entirely
 * to implementers.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public interface ByteBufTransform2 {

    public ByteBuf transform(ByteBufAllocator allocator, ByteBuf buf);

    public void copyInto(ByteBuf itself, ByteBuf out);
}
