/*
 * Builds one outgoing frame: a varint size prefix, then either the raw packet bytes or the codec's
 * compressed output, all wrapped in a LengthPrefixedBuffer. flush and toBuffer are passed straight
 * to that holder.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

/*
 * Holds a packet prefixed with its uncompressed size. Packets at or above the
 * compression threshold are passed through the codec, smaller ones are copied
 * as they are.
 */
public class CopiedByteBufHolder implements Packet2 {
    private static int extraCapacity = Integer.reverse(Integer.MIN_VALUE);
    private final LengthPrefixedBuffer holder;
    private static int singleByteSize = 0 >>> 165 | 0 << (~165 + 1);

    public CopiedByteBufHolder(ByteBufAllocator pooledAllocator, CompressionCodec encodeType, int compressionThreshold, ByteBuf packet) {
        ByteBuf buf;
        try {
            int uncompressedSize = packet.readableBytes();
            // With a threshold of 256, a 255-byte packet is copied as it is and a 256-byte packet
            // goes through the codec.
            if (uncompressedSize < compressionThreshold) {
                buf = pooledAllocator.ioBuffer(uncompressedSize + extraCapacity);
                // The prefix here is the fixed singleByteSize value, not the packet length;
                // extraCapacity reserves room for it.
                PacketBuffers.writeVarInt(buf, singleByteSize);
                buf.writeBytes(packet);
            } else {
                buf = pooledAllocator.ioBuffer(uncompressedSize + Packet2.varIntSize(uncompressedSize));
                PacketBuffers.writeVarInt(buf, uncompressedSize);
                encodeType.compress(packet, buf);
            }
        } finally {
            // The constructor takes ownership of packet and releases it even if compression
            // throws.
            packet.release();
        }
        this.holder = new LengthPrefixedBuffer(buf.alloc(), buf);
    }

    @Override
    public void flush() {
        this.holder.flush();
    }

    @Override
    public ByteBuf toBuffer() {
        return this.holder.toBuffer();
    }
}
