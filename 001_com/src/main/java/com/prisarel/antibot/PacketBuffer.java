/*
 * Frames a packet body for a compressed connection and wraps the result in a PrefixedBuffer. A
 * body shorter than the threshold gets a zero varint and its raw bytes. A larger body gets its
 * uncompressed length as a varint, then the codec output.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public class PacketBuffer implements Packet {
    private static final int extraCapacity = 0x1;
    private static final int zeroLength = 0x0;
    private final PrefixedBuffer wrapped;

    @Override
    public ByteBuf getBuffer() {
        return wrapped.getBuffer();
    }

    public PacketBuffer(ByteBufAllocator allocator, CompressionCodec compression, int threshold, ByteBuf packet) {
        ByteBuf compressed;
        try {
            int packetLength = packet.readableBytes();
            // With threshold 256, a 100-byte body becomes one 0 byte plus 100 bytes, while a
            // 300-byte body becomes the two-byte varint 300 followed by the compressed bytes.
            if (packetLength < threshold) {
                compressed = allocator.ioBuffer(packetLength + extraCapacity);
                PacketBufferCodec.writeVarInt(compressed, zeroLength);
                compressed.writeBytes(packet);
            } else {
                compressed = allocator.ioBuffer(packetLength + Packet.varIntSize(packetLength));
                PacketBufferCodec.writeVarInt(compressed, packetLength);
                compression.compress(packet, compressed);
            }
        } finally {
            // The input buffer is released even when compression throws, so callers must not touch
            // it after constructing this.
            packet.release();
        }
        this.wrapped = new PrefixedBuffer(compressed.alloc(), compressed);
    }

    @Override
    public void clear() {
        wrapped.clear();
    }
}
