/*
 * Packs several buffers into one exactly sized direct I/O buffer, each prefixed with its length as
 * a VarInt, and takes ownership of the source buffers by releasing them.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import javax.annotation.CheckReturnValue;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class CompositeBuffer implements BufferCapacityPolicy {

    @Override public ByteBuf duplicateBuffer() {
        // The duplicate shares content but keeps its own indexes; retain raises the reference
        // count, so the caller must release it.
        return buffer.duplicate().retain();
    }

    public CompositeBuffer(ByteBufAllocator allocator, ByteBuf... buffers) {
        int size = 0;
        for (ByteBuf buf : buffers) {
            int readable = buf.readableBytes();
            // For each source, the buffer reserves the prefix size reported by capacityFor plus
            // its payload, e.g. 10 readable bytes costs 10 plus that prefix size.
            size += BufferCapacityPolicy.capacityFor(readable) + readable;
        }

        // each source buffer is written with a VarInt length prefix, then released
        ByteBuf combined = allocator.ioBuffer(size, size);
        for (ByteBuf buf : buffers) {
            try {
                FrameLengthReader.writeVarInt(combined, buf.readableBytes());
                combined.writeBytes(buf);
            } finally {
                // Runs even if writing fails, so every source buffer is released exactly once
                // here.
                buf.release();
            }
        }
        buffer = combined;
    }
    @Override
    public void releaseBuffer() {
        buffer.release();
    }
    public int readableSize() {
        return buffer.readableBytes();
    }
    private final ByteBuf buffer;

    @CheckReturnValue
    public static CompositeBuffer wrap(ByteBuf buf) {
        // Wraps an already built buffer without copying it or adding prefixes; the result now owns
        // that buffer.
        return new CompositeBuffer(buf);
    }
}
