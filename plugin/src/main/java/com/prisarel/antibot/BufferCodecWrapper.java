package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

/**
 * Passes buffer work on to a ByteBufTransformer and keeps per-thread byte arrays for copying
 * buffer contents.
 */
public class BufferCodecWrapper {
    public ByteBuf transform(ByteBufAllocator allocator, ByteBuf buf) {
        return delegate.encode(allocator, buf);
    }

    public void transformInto(ByteBuf buf, ByteBuf out) {
        delegate.transfer(buf, out);
    }

    final ByteBufTransformer delegate;
    public BufferCodecWrapper(ByteBufTransformer delegate) {
        this.delegate = delegate;
    }

    static byte[] readAllBytes(ByteBuf buf) {
        // reuses a per-thread array, so the result may be longer than the bytes read
        byte[] bytes = readBuffers.get();
        // The array only grows, and a larger one replaces the thread's stored array. For example,
        // a 10-byte array with 16 readable bytes is swapped for a new 16-byte one. A later 4-byte
        // read returns that same array with only the first 4 bytes valid, so callers must note
        // readableBytes before the call.
        int readableBytes = buf.readableBytes();
        if (bytes.length < readableBytes) {
            bytes = new byte[readableBytes];
            readBuffers.set(bytes);
        }
        // Reading moves the buffer's reader index past the copied bytes.
        buf.readBytes(bytes, zeroOffset, readableBytes);
        return bytes;
    }

    static int zeroOffset = 0;
    static final ThreadLocal<byte[]> readBuffers = new ThreadLocalBuffer();
    static final ThreadLocal<byte[]> writeBuffers = new ThreadLocalBuffer();

}
