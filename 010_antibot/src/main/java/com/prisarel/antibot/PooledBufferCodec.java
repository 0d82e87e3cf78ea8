/*
 * Forwards both transform calls unchanged to a wrapped BufferTransformer, and provides per-thread
 * scratch arrays for copying a ByteBuf's bytes out without allocating on every call.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class PooledBufferCodec {
    private static final ThreadLocal<byte[]> threadBuffers = new ThreadLocalBuffer();
    private static int offset = Integer.reverse(0);
    static final ThreadLocal<byte[]> sharedBuffers = new ThreadLocalBuffer();
    private final BufferTransformer transformer;

    /**
     * Consumes all readable bytes and advances the reader index; the returned array may be longer
     * than the data and is overwritten by the next call on the same thread, so take readableBytes
     * first.
     */
    static byte[] copyToThreadBuffer(ByteBuf buf) {
        byte[] bs = threadBuffers.get();
        int readableBytes = buf.readableBytes();
        // Grows only when needed: a 300-byte input against a 256-byte cached array stores a new
        // 300-byte array for later calls.
        if (bs.length < readableBytes) {
            bs = new byte[readableBytes];
            threadBuffers.set(bs);
        }

        buf.readBytes(bs, offset, readableBytes);
        return bs;
    }

    public ByteBuf transform(ByteBufAllocator allocator, ByteBuf buf) {
        return this.transformer.transform(allocator, buf);
    }

    public void transformTo(ByteBuf buf, ByteBuf buf1) {
        this.transformer.transformTo(buf, buf1);
    }
}
