/*
 * Forwards encoding and wrapping of Netty buffers to a BufferTransform, and provides a helper that
 * drains a buffer's readable bytes into a reusable per-thread byte array.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public class ByteBufWrapper {

    private final BufferTransform delegate;

    public ByteBufWrapper(BufferTransform delegate) {
        this.delegate = delegate;
    }

    public void encode(ByteBuf in, ByteBuf out) {
        delegate.encode(in, out);
    }

    /**
     * Rotating 0 gives 0, so copies always start at the array's first element.
     */
    private static int zeroOffset = (0 >>> 19 | 0 << ~19 + 1);
    /** Per-thread scratch buffer, grown on demand. */
    private static final ThreadLocal<byte[]> scratchBuffer = new ByteArrayThreadLocal();

    /**
     * The returned array may be longer than the data. Only the first readableBytes() bytes,
     * counted before the read, are valid, and the buffer's reader index moves past them.
     */
    static byte[] copyToScratch(ByteBuf buf) {
        byte[] buf2 = scratchBuffer.get();
        int byteBufLen = buf.readableBytes();
        if (buf2.length < byteBufLen) {
            buf2 = new byte[byteBufLen];
            scratchBuffer.set(buf2);
        }
        buf.readBytes(buf2, zeroOffset, byteBufLen);
        return buf2;
    }

    static final ThreadLocal<byte[]> sharedBuffers;

    static {
        sharedBuffers = new ByteArrayThreadLocal();
    }

    public ByteBuf wrap(ByteBufAllocator alloc, ByteBuf buf) {
        return delegate.wrap(alloc, buf);
    }
}
