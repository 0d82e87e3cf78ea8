/*
 * Wraps each input buffer in a frame that starts with a varint header and joins the frames into
 * one CompositeBuffer. getBuffer, getSize and release delegate to that composite.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public class ConsolidatingBuffer implements BufferHolder {
    private final CompositeBuffer buffers;
    private static int minSize;
    private static int extraCapacity;
    private static int zeroIndex;

    @Override
    public ByteBuf getBuffer() {
        return this.buffers.getBuffer();
    }

    public int getSize() {
        return this.buffers.getSize();
    }

    @Override
    public void release() {
        this.buffers.release();
    }

    public ConsolidatingBuffer(final ByteBufAllocator byteBufAllocator, final BufferCopier bufferCopier, final int n, final ByteBuf... array) {
        final ByteBuf[] array2 = new ByteBuf[array.length];
        for (int i = ConsolidatingBuffer.zeroIndex; i < array.length; ++i) {
            final ByteBuf byteBuf = array[i];
            try {
                final int readableBytes = byteBuf.readableBytes();
                ByteBuf buffer;
                // Below the threshold the data is copied as is behind a fixed marker
                if (readableBytes < n) {
                    // minSize is 1 and extraCapacity is 0 (the bit-reverses of MIN_VALUE and 0),
                    // so the marker is a one-byte varint 0. For example, 10 readable bytes under a
                    // threshold of 64 get an 11-byte buffer.
                    buffer = byteBufAllocator.ioBuffer(readableBytes + ConsolidatingBuffer.minSize);
                    BufferCodec.writeVarInt(buffer, ConsolidatingBuffer.extraCapacity);
                    buffer.writeBytes(byteBuf);
                }
                else {
                    // Larger inputs are prefixed with their own length as a varint, and
                    // bufferCopier writes the body.
                    buffer = byteBufAllocator.ioBuffer(readableBytes + BufferHolder.varIntLength(readableBytes));
                    BufferCodec.writeVarInt(buffer, readableBytes);
                    bufferCopier.encode(byteBuf, buffer);
                }
                array2[i] = buffer;
            }
            finally {
                // The constructor takes over each input: it is released even if framing throws, so
                // callers must not reuse it.
                byteBuf.release();
            }
        }
        this.buffers = new CompositeBuffer(byteBufAllocator, array2);
    }

    static {
        ConsolidatingBuffer.zeroIndex = Integer.reverse(0);
        ConsolidatingBuffer.minSize = Integer.reverse(Integer.MIN_VALUE);
        ConsolidatingBuffer.extraCapacity = Integer.reverse(0);
    }
}
