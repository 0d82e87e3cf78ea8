/*
 * Frames an outgoing packet body for a compressed stream. A body shorter than threshold gets a
 * varint 0 and then its raw bytes. A longer body gets its uncompressed length as a varint and then
 * its deflated bytes. The constructor takes ownership of buf and releases it in every case.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public class VarIntPrefixedBuffer implements BufferSerializable {

    private static int prefixSize = 1;
    private static int zeroValue = 0;
    private final LengthPrefixedBuffer delegate;

    public VarIntPrefixedBuffer(ByteBufAllocator allocator, PacketCompressor compressor, int threshold, ByteBuf buf) {
        final ByteBuf byteBuf;
        try {
            int length = buf.readableBytes();
            if (length < threshold) {
                // A varint 0 is one byte, so 100 readable bytes become 101.
                byteBuf = allocator.ioBuffer(length + prefixSize);
                PacketBufferUtil.writeVarInt(byteBuf, zeroValue);
                byteBuf.writeBytes(buf);
            } else {
                ByteBuf compressed = allocator.ioBuffer(length + BufferSerializable.varIntLength(length));
                PacketBufferUtil.writeVarInt(compressed, length);

                compressor.deflate(buf, compressed);
                byteBuf = compressed;
            }
        } finally {
            // Released even when compression throws, so callers must not release buf again.
            buf.release();
        }

        // toByteBuf and writeTo delegate to this wrapper.
        delegate = new LengthPrefixedBuffer(byteBuf.alloc(), byteBuf);
    }

    @Override
    public ByteBuf toByteBuf() {
        return delegate.toByteBuf();
    }

    @Override
    public void writeTo() {
        delegate.writeTo();
    }
}
