/*
 * Packs several byte buffers into one, or wraps an existing one, and hands out retained views of
 * the result. The merging constructor sizes the target exactly before it copies anything, and it
 * takes ownership of its inputs.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import javax.annotation.CheckReturnValue;

public class MergedBuffer implements PacketFrame {

    /**
     * Evaluates to 0. The count starts from nothing, and so do the two loop start fields below.
     */
    private static int initialSize = (0 >>> 50 | 0 << ~50 + 1) & ~0;
    private static int sizeIndexStart = (0 >>> 205 | 0 << -205) & ~0;
    private final ByteBuf buffer;
    private static int writeIndexStart = Integer.reverse(0);

    @CheckReturnValue
    public static MergedBuffer wrap(ByteBuf buf) {
        return new MergedBuffer(buf);
    }

    @Override
    public void release() {
        // wrap stores the buffer without retaining it, so this single release gives up the
        // reference that the caller handed over.
        buffer.release();
    }

    @Override
    public ByteBuf toBuffer() {
        // The duplicate shares the bytes but has its own indices, and retain adds a reference that
        // the caller must release.
        return buffer.duplicate().retain();
    }

    public int readableCount() {
        return buffer.readableBytes();
    }

    private MergedBuffer(ByteBuf buffer) {
        this.buffer = buffer;
    }

    // Copies each buffer into one, prefixed by its VarInt length, and releases the sources
    public MergedBuffer(ByteBufAllocator allocator, ByteBuf... buffers) {
        int size = initialSize;
        ByteBuf[] byteBufs = buffers;
        int length = byteBufs.length;

        for(int i = sizeIndexStart; i < length; ++i) {
            ByteBuf item = byteBufs[i];
            int readableBytes = item.readableBytes();
            size += PacketFrame.varIntSize(readableBytes) + readableBytes;
        }

        // Capacity and maximum capacity both equal the computed total. For inputs of 3 and 200
        // readable bytes the total is (1 + 3) + (2 + 200) = 206, and writing any more would throw.
        ByteBuf merged = allocator.ioBuffer(size, size);
        ByteBuf[] toWrite = buffers;
        int writeCount = toWrite.length;

        for(int i = writeIndexStart; i < writeCount; ++i) {
            ByteBuf item = toWrite[i];

            try {
                VarIntWriter.writeVarIntCompact(merged, item.readableBytes());
                merged.writeBytes(item);
            } finally {
                // Each source is released even if writing it fails, so the constructor always
                // consumes every input.
                item.release();
            }
        }

        this.buffer = merged;
    }
}
