package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

/**
 * decode2 writes its result into the caller's out buffer.
 */
public interface BufferCodec2 {
	
	/**
	 * @param alloc The allocator to use
	 * @param in    The input buffer
	 */
	ByteBuf encode(ByteBufAllocator alloc, ByteBuf in);
	
	/**
	 * @param in  The input buffer
	 * @param out The output buffer
	 */
	void decode2(ByteBuf in, ByteBuf out);
	
}
