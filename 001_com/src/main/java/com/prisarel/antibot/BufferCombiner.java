/*
 * Builds one outgoing frame from several packet buffers. Each input is copied into a new IO buffer
 * behind a marker: zero for small payloads, or the uncompressed size followed by the compressed
 * bytes. The results go into a CompositeFrame, and the Packet methods delegate to it.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public class BufferCombiner implements Packet {
    private final CompositeFrame composite;
    private static int startIndex = (0 >>> 172 | 0 << ~172 + 1) & ~0;
    private static int headerSize;
    /**
     * Evaluates to 1, since 2^28 >>> 28 is 1 and the left shift by 4 overflows to 0; it is the one
     * extra byte of capacity for small payloads.
     */
    private static int extraCapacity = 268435456 >>> 252 | 268435456 << ~252 + 1;

    static {
        headerSize = Integer.reverse(0);
    }

    @Override
    public void clear() {
        this.composite.clear();

    }

    @Override
    public ByteBuf getBuffer() {
        return this.composite.getBuffer();
    }

    public BufferCombiner(ByteBufAllocator allocator, CompressionCodec BufferMerger, int threshold, ByteBuf... array) {
        ByteBuf[] out = new ByteBuf[array.length];

        for (int idx = BufferCombiner.startIndex; idx < array.length; ++idx) {
            ByteBuf buf = array[idx];

            ByteBuf header;
            try {
                int size = buf.readableBytes();
                // Payloads below threshold are copied without compression, e.g. with threshold
                // 256, 100 readable bytes gets a buffer of capacity 101.
                if (size < threshold) {
                    header = allocator.ioBuffer(size + BufferCombiner.extraCapacity);
                    PacketBufferCodec.writeVarInt(header, BufferCombiner.headerSize);
                    header.writeBytes(buf);

                    out[idx] = header;
                    continue;
                }

                header = allocator.ioBuffer(size + Packet.varIntSize(size));
                PacketBufferCodec.writeVarInt(header, size);
                BufferMerger.compress(buf, header);
                out[idx] = header;
            } finally {
                // Each input buffer is released even if copying or compressing throws, so callers
                // hand over ownership of what they pass in.
                buf.release();
            }
        }

        composite = new CompositeFrame(allocator, out);
    }

    public int componentCount() {
        return composite.readableSize();
    }
}
