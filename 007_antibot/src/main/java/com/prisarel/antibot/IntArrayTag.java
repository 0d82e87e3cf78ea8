/*
 * Builds a length-prefixed frame from a payload buffer. A payload shorter than the threshold is
 * copied behind a zero varint; anything else is deflated behind a varint of its uncompressed
 * length. The frame is held by a PrefixedByteBuf, to which encode and process delegate.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public class IntArrayTag implements VarIntSerializable {
    /**
     * Works out to 1, the single byte that the zero varint occupies.
     */
    private static int extraCapacity = (4194304 >>> 86 | 4194304 << -86) & ~0;
    private static int zeroValue = (0 >>> 34 | 0 << ~34 + 1) & ~0;
    private final PrefixedByteBuf prefixed;

    @Override
    public ByteBuf encode() {
        return this.prefixed.encode();
    }

    @Override
    public void process() {
        this.prefixed.process();
    }

    public IntArrayTag(ByteBufAllocator alloc, PacketCompressor compressor, int threshold, ByteBuf ioBuf) {
        ByteBuf instructions;
        try {
            int varInt = ioBuf.readableBytes();
            // The size is measured before ioBuf is read. A threshold of 0 or less sends every
            // payload through the compressed branch.
            if (varInt < threshold) {
                // Below the threshold the payload is copied as is behind a zero length marker
                instructions = alloc.ioBuffer(varInt + extraCapacity);
                ByteBufCodec2.writeVarint(instructions, zeroValue);
                instructions.writeBytes(ioBuf);
            } else {
                // Capacity covers the length prefix plus the uncompressed size; a Netty buffer
                // grows on write if the deflated output is larger.
                instructions = alloc.ioBuffer(varInt + VarIntSerializable.varIntSize(varInt));
                // The prefix records the uncompressed length, not the compressed one.
                ByteBufCodec2.writeVarint(instructions, varInt);
                compressor.deflate(ioBuf, instructions);
            }
        } finally {
            // ioBuf is released whether or not copying or compression throws, so the caller gives
            // up the buffer on construction.
            ioBuf.release();
        }
        this.prefixed = new PrefixedByteBuf(instructions.alloc(), instructions);
    }
}
