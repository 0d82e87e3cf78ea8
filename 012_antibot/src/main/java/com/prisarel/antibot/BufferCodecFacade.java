/*
 * Passes encoding and decoding of Netty buffers straight to a BufferCodec2, and keeps per-thread
 * byte arrays that are reused for copying buffer contents.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class BufferCodecFacade {

    private static final ThreadLocal<byte[]> threadBuffers = new ByteBufferThreadLocal();
    static final ThreadLocal<byte[]> sharedBuffers = new ByteBufferThreadLocal();

    private static int zeroOffset = Integer.reverse(0);
    private final BufferCodec2 codec;

    /**
     * Copies the readable bytes to index 0 of this thread's array and advances the reader index;
     * the array grows only when too small, so it may be longer than the data and callers must read
     * readableBytes first.
     */
    static byte[] readToArray(ByteBuf buffer) {
        byte[] ret = threadBuffers.get();

        int readableBytes = buffer.readableBytes();
        if (ret.length < readableBytes) {
            ret = new byte[readableBytes];
            threadBuffers.set(ret);
        }

        buffer.readBytes(ret, zeroOffset, readableBytes);
        return ret;
    }

    public ByteBuf encode(ByteBufAllocator alloc, ByteBuf buffer) {
        return codec.encode(alloc, buffer);
    }

    public void decode(ByteBuf buffer, ByteBuf dest) {
        codec.decode2(buffer, dest);
    }
}
