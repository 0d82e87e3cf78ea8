/*
 * Holds one frame whose bytes are a VarInt length prefix followed by the payload, built once in
 * the constructor and read through getBuffer; flushing it is unsupported and throws.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public class LengthPrefixedBuffer implements Frame {
    private final ByteBuf buffer;

    @Override
    public void flush() {
        throw new UnsupportedOperationException();
    }

    // Copies the payload behind a VarInt length prefix and releases the source buffer
    public LengthPrefixedBuffer(ByteBufAllocator allocator, ByteBuf buf) {
        int size = buf.readableBytes();
        // Capacity is exact and cannot grow: a 200-byte payload with a 2-byte prefix gives a
        // 202-byte buffer.
        int length = Frame.varIntSize(size) + size;
        ByteBuf buffer = allocator.ioBuffer(length, length);
        try {
            ByteBufCodec.writeVarInt(buffer, size);
            buffer.writeBytes(buf);
            this.buffer = buffer;
        } finally {
            // The source is released even if writing throws, so callers hand over ownership of
            // buf.
            buf.release();
        }
    }

    @Override
    public ByteBuf getBuffer() {
        return this.buffer;
    }
}
