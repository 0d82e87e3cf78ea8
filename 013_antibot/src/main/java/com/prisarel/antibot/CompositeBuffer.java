/*
 * Builds one buffer from several input buffers, each preceded by its length as a varint, and holds
 * it as a packet. The constructor copies each input and then releases it; toBuffer hands out
 * retained views, and flush releases the held buffer.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import javax.annotation.CheckReturnValue;

public class CompositeBuffer implements WrappedPacket {

    private static int startIndex;
    private static int loopStart;
    private static int totalCapacity = Integer.reverse(0);
    private final ByteBuf buffer;

    @Override
    public void flush() {
        buffer.release();
    }

    public CompositeBuffer(ByteBufAllocator alloc, ByteBuf... bufs) {
        // startIndex, loopStart and totalCapacity are all 0. Example: inputs of 3 and 200 bytes,
        // whose varIntSize is 1 and 2, need exactly 206 bytes.
        int size = totalCapacity;

        for (int i = startIndex; i < bufs.length; ++i) {
            int count = bufs[i].readableBytes();
            size += WrappedPacket.varIntSize(count) + count;
        }

        // Initial and maximum capacity are both the computed size, so the writes below must fit it
        // exactly.
        ByteBuf buffer = alloc.ioBuffer(size, size);
        for (int index = loopStart; index < bufs.length; ++index) {
            ByteBuf buf = bufs[index];

            try {
                PacketBuffers.writeVarInt(buffer, buf.readableBytes());
                buffer.writeBytes(buf);
            } finally {
                // Inputs are released even when a write fails, so callers must not reuse them
                // afterwards.
                buf.release();
            }
        }

        this.buffer = buffer;
    }

    @Override
    public ByteBuf toBuffer() {
        // The caller must release the returned view.
        return buffer.duplicate().retain();
    }

    public int byteCount() {
        return buffer.readableBytes();
    }

    @CheckReturnValue
    public static CompositeBuffer of(ByteBuf buffer) {
        return new CompositeBuffer(buffer);
    }

    private CompositeBuffer(ByteBuf buffer) {
        this.buffer = buffer;
    }

    static {
        startIndex = (0 >>> 87 | 0 << ~87 + 1) & ~0;
        loopStart = Integer.reverse(0);
    }
}
