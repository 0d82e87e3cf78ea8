/*
 * Concatenates buffers into one I/O buffer with each part preceded by its VarInt length, then
 * hands out retained duplicates of the result and releases it on release().
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import javax.annotation.CheckReturnValue;

/**
 * Joins several buffers into one, each prefixed with its VarInt length.
 */
public class MergedBuffer implements EncodedPacket {
    /**
     * Zero, the starting total before prefix and payload sizes are added.
     */
    private static int capacity = Integer.reverse(0); // 0

    private final ByteBuf buffer;

    @Override
    public ByteBuf duplicateBuffer() {
        // The duplicate shares the bytes but has its own indices; retain adds a reference the
        // caller must release.
        return buffer.duplicate().retain();
    }

    @Override
    public void release() {
        buffer.release();
    }

    public int size() {
        return buffer.readableBytes();
    }

    public MergedBuffer(ByteBufAllocator allocator, ByteBuf... buffers) {
        int length = capacity;
        for (ByteBuf buf : buffers) {
            int bufferSize = buf.readableBytes();
            // Example: parts of 3 and 200 bytes need 1+3 and 2+200, so 206 bytes in total.
            length += EncodedPacket.varIntSize(bufferSize) + bufferSize;
        }

        // Initial and maximum capacity are both the exact total, so the buffer can't grow past
        // what was computed.
        ByteBuf buffer = allocator.ioBuffer(length, length);
        for (ByteBuf buf : buffers) {
            try {
                ByteBufWriter.writeVarInt(buffer, buf.readableBytes());
                buffer.writeBytes(buf);
            } finally {
                // Each input is released here, so the caller hands ownership of every part to this
                // constructor.
                buf.release();
            }
        }

        this.buffer = buffer;
    }

    private MergedBuffer(ByteBuf buffer) {
        this.buffer = buffer;
    }

    @CheckReturnValue
    public static MergedBuffer wrap(ByteBuf buffer) {
        // Stores the buffer as given, so this object takes over its release.
        return new MergedBuffer(buffer);
    }
}
