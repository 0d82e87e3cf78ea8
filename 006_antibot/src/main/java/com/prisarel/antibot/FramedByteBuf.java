/*
 * Turns each given packet buffer into a framed buffer and merges all of them into one
 * MergedBuffer. A packet smaller than compressionThreshold gets a zero VarInt header followed by
 * its raw bytes. A larger packet gets a VarInt of its uncompressed length followed by the
 * compressor's output. Each source buffer is released once its bytes are copied.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public class FramedByteBuf implements VarIntPacket {

    private final MergedBuffer delegate;

    /**
     * Integer.reverse moves the sign bit to bit 0, so this is 1, the room reserved for the zero
     * header.
     */
    static private final int headerSize = Integer.reverse(-2147483648);
    static private final int headerValue = Integer.reverse(0);
    static private final int startIndex = (0 >>> 157 | 0 << -157) & ~0;

    @Override
    public void reset() {
        this.delegate.reset();
    }

    public FramedByteBuf(ByteBufAllocator allocator, BufferCompressor compressor, int compressionThreshold, ByteBuf ... bufs) {
        ByteBuf[] wrapped = new ByteBuf[bufs.length];

        // Slot i of wrapped keeps packet i's position, so the merged output follows argument
        // order.
        for (int i = startIndex; i < bufs.length; ++i) {
            ByteBuf packet = bufs[i];

            try {
                int length = packet.readableBytes();
                ByteBuf buf;

                // Example: with a threshold of 256, a 100-byte packet gets a buffer of initial
                // capacity 101 holding a zero header and the 100 raw bytes.
                if (length < compressionThreshold) {
                    buf = allocator.ioBuffer(headerSize + length);
                    FrameLengthReader.writeVarInt(buf, headerValue);
                    buf.writeBytes(packet);
                } else {
                    buf = allocator.ioBuffer(VarIntPacket.varIntSize(length) + length);
                    FrameLengthReader.writeVarInt(buf, length);
                    compressor.compress(packet, buf);
                }

                wrapped[i] = buf;
            } finally {
                packet.release();
            }
        }

        this.delegate = new MergedBuffer(allocator, wrapped);
    }

    public int getSize() {
        return this.delegate.getReadableBytes();
    }

    @Override
    public ByteBuf asBuffer() {
        return this.delegate.asBuffer();
    }
}
