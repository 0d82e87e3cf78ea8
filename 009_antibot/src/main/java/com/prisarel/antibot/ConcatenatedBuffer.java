/*
 * Packs several buffers into one I/O buffer, each preceded by its length as a VarInt, or adopts an
 * existing buffer through wrap. toBuffer hands out retained views, and flush drops this object's
 * own reference.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import javax.annotation.CheckReturnValue;

public class ConcatenatedBuffer implements VarIntSized {

    /**
     * Integer.reverse(0) and shifts of 0 all give 0, so sizing starts from nothing and both loops
     * begin at the first buffer.
     */
    private final static int initialSize = Integer.reverse(0);
    private final static int startIndex = (0 >>> 228) | (0 << (-228));
    private final static int firstIndex = Integer.reverse(0);

    private final ByteBuf combined;

    @Override
    public void flush() {
        combined.release();
    }

    // Writes each buffer prefixed with its VarInt length and releases the inputs
    public ConcatenatedBuffer(final ByteBufAllocator allocator, final ByteBuf... buffers) {
        int estimatedSize = initialSize;
        for (int i = startIndex; i < buffers.length; i++) {
            int len = buffers[i].readableBytes();
            estimatedSize += VarIntSized.varIntSize(len) + len;
        }
        // Capacity and maximum capacity both equal the computed total, so the buffer cannot grow
        // past it.
        ByteBuf combined = allocator.ioBuffer(estimatedSize, estimatedSize);
        for (int i = firstIndex; i < buffers.length; i++) {
            ByteBuf buf = buffers[i];
            try {
                PacketWriter.writeVarInt(combined, buf.readableBytes());
                combined.writeBytes(buf);
            } finally {
                // Each input reached here is released even if its write throws.
                buf.release();
            }
        }
        this.combined = combined;
    }

    @CheckReturnValue
    public static ConcatenatedBuffer wrap(final ByteBuf buffer) {
        return new ConcatenatedBuffer(buffer);
    }

    private ConcatenatedBuffer(final ByteBuf buffer) {
        this.combined = buffer;
    }

    public int readableBytes() {
        return this.combined.readableBytes();
    }

    @Override
    public ByteBuf toBuffer() {
        // The duplicate shares content but keeps its own indices, and the retain means each caller
        // must release what it gets.
        return this.combined.duplicate().retain();
    }
}
