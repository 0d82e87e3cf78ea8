/*
 * Forwards transfer and encode to a BufferCipher, and offers a per-thread scratch array for
 * reading buffer contents.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public class PacketEncoderWrapper {

    static final ThreadLocal<byte[]> scratchBuffer = new ByteArrayThreadLocal();
    private static final ThreadLocal<byte[]> scratchHolder = new ByteArrayThreadLocal();
    /**
     * Rotating zero gives zero, so reads start at index 0 of the scratch array.
     */
    private static int readOffset = (0 >>> 0x84 | 0 << -0x84);
    private final BufferCipher delegate;

    /**
     * Reads every readable byte into this thread's reused array, which is replaced only when too
     * small. The array can be longer than the data, so callers must use the size read earlier, and
     * the next call on the same thread overwrites it.
     */
    static byte[] copyReadable(ByteBuf buffer) {
        byte[] scratch = scratchHolder.get();
        int size = buffer.readableBytes();
        if (scratch.length < size) {
            scratch = new byte[size];
            scratchHolder.set(scratch);
        }
        // Advances the buffer's reader index by the number of bytes copied.
        buffer.readBytes(scratch, readOffset, size);
        return scratch;
    }

    public PacketEncoderWrapper(BufferCipher delegate) {
        this.delegate = delegate;
    }

    public void transfer(ByteBuf source, ByteBuf dest) {
        delegate.transfer(source, dest);
    }

    public ByteBuf encode(ByteBufAllocator allocator, ByteBuf buffer) {
        return delegate.encode(allocator, buffer);
    }
}
