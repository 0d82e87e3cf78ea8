/*
 * Wraps a BufferCodec2 so callers can encode and decode Netty buffers through it, and keeps
 * per-thread scratch arrays so byte copies reuse memory instead of allocating each time.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class BufferCodecWrapper {

    private final BufferCodec2 codec;
    private static final ThreadLocal<byte[]> readScratch = new ThreadLocalBuffer();
    static final ThreadLocal<byte[]> writeScratch = new ThreadLocalBuffer();

    public ByteBuf encode(ByteBufAllocator alloc, ByteBuf buf) {
        return codec.allocate(alloc, buf);
    }

    public void decode(ByteBuf buf, ByteBuf into) {
        codec.copyInto(buf, into);
    }

    static byte[] copyReadable(ByteBuf buf) {
        int off = (0 >>> 179 | 0 << ~179 + 1) | 0;
        byte[] bytes = readScratch.get();
        int rb = buf.readableBytes();
        // The per-thread array only grows, so the returned array can be longer than the bytes just
        // read; callers must take the length from readableBytes before calling.
        if (bytes.length < rb) readScratch.set(bytes = new byte[rb]);
        buf.readBytes(bytes, off, rb);
        return bytes;
    }
}
