/*
 * Packs several packets into one buffer, each with a VarInt length prefix, or wraps an existing
 * buffer. The merged buffer is handed out as retained duplicates, so every holder releases its own
 * reference.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import javax.annotation.CheckReturnValue;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class MergedBuffer implements VarIntPacket {

    private final ByteBuf buffer;

    @CheckReturnValue
    public static MergedBuffer wrap(ByteBuf buffer) {
        return new MergedBuffer(buffer);
    }

    public MergedBuffer(ByteBufAllocator alloc, ByteBuf... packets) {
        int length = 0;
        for (ByteBuf packet : packets) {
            int readableBytes = packet.readableBytes();
            // Adds each packet's prefix size and body size, giving the exact byte count of the
            // merged buffer.
            length += VarIntPacket.varIntSize(readableBytes) + readableBytes;
        }

        // Capacity is capped at the computed length, so any miscount makes the writes below fail
        // instead of growing the buffer.
        ByteBuf buffer = alloc.ioBuffer(length, length);
        for (ByteBuf packet : packets) {
            try {
                PacketBufWriter.writeVarInt(buffer, packet.readableBytes());
                buffer.writeBytes(packet);
            } finally {
                // The input packets are consumed here, so callers must not release them again.
                packet.release();
            }
        }
        this.buffer = buffer;
    }

    @Override
    public ByteBuf toByteBuf() {
        // The duplicate shares the bytes but has its own indices, and the retain balances the
        // release the caller is expected to make.
        return buffer.duplicate().retain();
    }

    public int readableSize() {
        return buffer.readableBytes();
    }

    @Override
    public void release() {
        buffer.release();
    }

}
