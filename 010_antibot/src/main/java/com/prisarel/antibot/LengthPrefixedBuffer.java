/*
 * Copies a readable payload into a new I/O buffer that holds a var-int length prefix followed by
 * the payload, then exposes that framed buffer for sending; writeTo is not supported.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public class LengthPrefixedBuffer implements BufferSerializable {

    private final ByteBuf buffer;

    @Override
    public ByteBuf toByteBuf() {
        return buffer;
    }

    public LengthPrefixedBuffer(ByteBufAllocator allocator, ByteBuf buf) {
        int size = buf.readableBytes();
        int prefixedSize = BufferSerializable.varIntLength(size) + size;
        // Initial and maximum capacity are both the prefix length plus the payload size, so the
        // buffer cannot grow beyond the exact framed size.
        ByteBuf buffer = allocator.ioBuffer(prefixedSize, prefixedSize);
        try {
            // var-int length prefix followed by the payload; the source buffer is always released
            PacketBufferUtil.writeVarInt(buffer, size);
            buffer.writeBytes(buf);
            this.buffer = buffer;
        } finally {
            buf.release();
        }
    }

    @Override
    public void writeTo() {
        throw new UnsupportedOperationException();
    }
}
