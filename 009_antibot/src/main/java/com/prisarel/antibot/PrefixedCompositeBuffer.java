/*
 * Turns each input buffer into a framed output buffer and joins the results into one
 * ConcatenatedBuffer, which then serves flush, toBuffer and size. Inputs smaller than the
 * threshold are copied after a VarInt header. The rest are compressed after a VarInt of their
 * uncompressed length. Each input is released once it has been handled.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public class PrefixedCompositeBuffer implements VarIntSized {

    private final ConcatenatedBuffer delegate;

    @Override
    public void flush() {
        delegate.flush();
    }

    @Override
    public ByteBuf toBuffer() {
        return delegate.toBuffer();
    }

    public int size() {
        return delegate.readableBytes2();
    }

    public PrefixedCompositeBuffer(ByteBufAllocator alloc, PacketCompressor compressor, int threshold, ByteBuf... buffers) {
        ByteBuf[] dependencies = new ByteBuf[buffers.length];

        // startIndex evaluates to 0, so every input is processed and its output fills the slot
        // with the same index in dependencies.
        for(int i = startIndex; i < buffers.length; ++i) {
            ByteBuf buffer = buffers[i];

            try {
                int size = buffer.readableBytes();
                ByteBuf out;
                // Buffers below the threshold are copied behind a zero prefix; larger ones are compressed behind their size.
                if (size < threshold) {
                    // extraCapacity evaluates to 1, which is exactly the VarInt length of
                    // headerSize, 0.
                    out = alloc.ioBuffer(size + extraCapacity);
                    PacketWriter.writeVarInt(out, headerSize);
                    out.writeBytes(buffer);
                } else {
                    // Capacity is the input size plus the VarInt length of that size, the header
                    // written just below.
                    out = alloc.ioBuffer(size + VarIntSized.varIntSize(size));
                    PacketWriter.writeVarInt(out, size);
                    compressor.compress(buffer, out);
                }

                dependencies[i] = out;
            } finally {
                // Released in finally, so the constructor owns each input it reaches and frees it
                // even when allocation or compression throws.
                buffer.release();
            }
        }

        delegate = new ConcatenatedBuffer(alloc, dependencies);
    }

    private static final int startIndex = (0 >>> 4) & ~0;

    private static final int headerSize = (0 >>> 9) & ~0;

    private static final int extraCapacity = (256 >>> 8) & ~0;

}
