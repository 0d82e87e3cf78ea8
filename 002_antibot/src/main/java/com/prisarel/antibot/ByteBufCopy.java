package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public class ByteBufCopy implements EncodedPacket {

    private static int extraCapacity = 1;
    private static int paddingSize = 0;
    private final PlainPacketBuffer buffer;

    @Override
    public ByteBuf getBuffer() {
        return buffer.getBuffer();
    }

    @Override
    public void retain() {
        buffer.retain();
    }

    public ByteBufCopy(ByteBufAllocator allocator, CompressionCodec codec, int threshold, ByteBuf packet) {
        ByteBuf encoded;
        try {
            int size = packet.readableBytes();
            if (size < threshold) {
                encoded = allocator.ioBuffer(extraCapacity + size);
                BufferUtil.writeVarInt(encoded, paddingSize); // uncompressed
                encoded.writeBytes(packet);
            } else {
                encoded = allocator.ioBuffer(EncodedPacket.paddingFor(size) + size);
                BufferUtil.writeVarInt(encoded, size);
                codec.compress(packet, encoded);
            }
        } finally {
            packet.release();
        }
        buffer = new PlainPacketBuffer(encoded.alloc(), encoded);
    }
}
