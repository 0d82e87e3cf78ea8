/*
 * Frames a payload: short ones get a zero VarInt and raw bytes, others get their uncompressed
 * length as a VarInt and compressed bytes, wrapped in a PrefixedByteBuf whose reset allows replay.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public class ReplayableBuffer implements VarIntPacket {
    private final PrefixedByteBuf buffer;

    @Override
    public ByteBuf asBuffer() {
        return buffer.asBuffer();
    }

    public ReplayableBuffer(ByteBufAllocator byteBufAllocator, BufferCompressor bufferCompressor, int threshold, ByteBuf input) {
        ByteBuf framed;
        try {
            ByteBuf output;
            int readableBytes = input.readableBytes();
            if (readableBytes < threshold) {
                // below the threshold: a zero length marker followed by the raw data
                output = byteBufAllocator.ioBuffer(readableBytes + 1);
                VarIntWriter.writeVarInt(output, 0);
                output.writeBytes(input);
            } else {
                // With threshold 256 and 300 readable bytes, 300 is written as a VarInt prefix and
                // the compressor output follows it.
                output = byteBufAllocator.ioBuffer(readableBytes + VarIntPacket.varIntSize(readableBytes));
                VarIntWriter.writeVarInt(output, readableBytes);
                bufferCompressor.compress(input, output);
            }
            framed = output;
        } finally {
            // The input is released even if compression throws, so callers must not use it after
            // construction.
            input.release();
        }
        this.buffer = new PrefixedByteBuf(framed.alloc(), framed);
    }

    @Override
    public void reset() {
        this.buffer.reset();
    }
}
