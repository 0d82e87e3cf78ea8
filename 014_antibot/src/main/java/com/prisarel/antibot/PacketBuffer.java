package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

/**
 * A packet holding a copy of another buffer behind a leading varint length prefix. The source
 * buffer is released once it has been copied.
 */
public class PacketBuffer implements EncodedPacket {

    private final ByteBuf buffer;

    /**
     * Capacity equals max capacity, the prefix size plus payload, so the copy cannot grow.
     */
    public PacketBuffer(ByteBufAllocator allocator, ByteBuf buf) {
        int length = buf.readableBytes();
        int bufferSize = EncodedPacket.varIntSize(length) + length;
        ByteBuf buffer = allocator.ioBuffer(bufferSize, bufferSize);

        try {
            PacketWriter.writeVarInt(buffer, length);
            buffer.writeBytes(buf);
            this.buffer = buffer;
        } finally {
            // Released in finally, so the source buffer is freed whether or not the copy succeeds.
            buf.release();
        }
    }

    @Override
    public ByteBuf getBuffer() {
        return buffer;
    }

    @Override
    public void release() {
        throw new UnsupportedOperationException();
    }

}
