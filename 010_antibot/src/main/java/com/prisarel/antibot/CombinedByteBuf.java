/*
 * Packs several Netty buffers into one I/O buffer, each preceded by its readable length as a
 * VarInt. The packing constructor takes ownership of its inputs and releases them, while `of`
 * wraps an existing buffer unchanged. `toByteBuf` hands out retained duplicates, and `writeTo`
 * drops this object's own reference, so it belongs after the last `toByteBuf` call.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import javax.annotation.CheckReturnValue;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class CombinedByteBuf implements BufferSerializable {

    private static int PREFIX_SIZE_CACHE;
    private static int baseSize;

    @CheckReturnValue
    public static CombinedByteBuf of(ByteBuf buffer) {
        return new CombinedByteBuf(buffer);
    }

    private static int startOffset;
    private final ByteBuf buffer;

    public int readableBytes2() {
        return buffer.readableBytes();
    }

    static {
        PREFIX_SIZE_CACHE = Integer.reverse(0);
        baseSize = (0 >>> 224 | 0 << -224) & ~0;
        startOffset = (0 >>> 185 | 0 << -185);
    }

    public CombinedByteBuf(ByteBufAllocator allocator, ByteBuf... buffers) {
        int maxCapacity = baseSize;
        for (ByteBuf base : buffers) {
            int size = base.readableBytes();
            maxCapacity += BufferSerializable.varIntLength(size) + size;
        }
        // The capacity is exact: `baseSize` (zero) plus, for each input, its prefix length and
        // payload. Because the maximum equals the initial size, the writes below can never grow
        // the buffer.
        ByteBuf buffer = allocator.ioBuffer(maxCapacity, maxCapacity);
        for (ByteBuf base : buffers) {
            try {
                VarIntWriter.writeVarInt(buffer, base.readableBytes());
                buffer.writeBytes(base);
            } finally {
                // The release is in `finally`, so each input is freed even when writing it throws.
                base.release();
            }
        }
        this.buffer = buffer;
    }

    @Override
    public void writeTo() {
        buffer.release();
    }

    @Override
    public ByteBuf toByteBuf() {
        // Each duplicate shares content with `buffer` but keeps its own indices, and `retain`
        // gives the caller a reference of its own to release.
        return buffer.duplicate().retain();
    }
}
