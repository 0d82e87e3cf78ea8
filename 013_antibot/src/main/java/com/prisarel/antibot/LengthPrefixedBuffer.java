/*
 * Copies a source buffer into a new I/O buffer with a var-int length prefix in front of it. It
 * takes ownership of the source and releases it even when the copy fails.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public class LengthPrefixedBuffer implements WrappedPacket {

    private final ByteBuf buffer;

    @Override
    public void flush() {
        // This packet type does not support flush.
        throw new UnsupportedOperationException();
    }

    public LengthPrefixedBuffer(ByteBufAllocator allocator, ByteBuf source) {
        int payloadLength = source.readableBytes();
        // The exact size is both the initial and the maximum capacity, so the buffer cannot grow
        // past the prefix plus the payload.
        int totalSize = payloadLength + WrappedPacket.varIntSize(payloadLength);
        ByteBuf output = allocator.ioBuffer(totalSize, totalSize);
        try {
            PacketBuffers.writeVarInt(output, payloadLength);
            output.writeBytes(source);
            buffer = output;
        } finally {
            source.release();
        }
    }

    @Override
    public ByteBuf toBuffer() {
        return buffer;
    }
}
