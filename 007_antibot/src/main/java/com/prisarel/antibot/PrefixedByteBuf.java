/*
 * Copies a payload into a new buffer preceded by its length as a VarInt. encode returns that
 * buffer, and process is unsupported.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public class PrefixedByteBuf implements VarIntSerializable {

    private final ByteBuf buffer;

    public PrefixedByteBuf(ByteBufAllocator alloc, ByteBuf data) {
        int i = data.readableBytes();
        int j = VarIntSerializable.varIntSize(i) + i;
        // Both the initial and the maximum capacity are the exact size of prefix plus payload, so
        // the two writes fill the buffer completely.
        ByteBuf bytebuf = alloc.ioBuffer(j, j);
        try {
            ByteBufCodec2.writeVarint(bytebuf, i);
            bytebuf.writeBytes(data);
            this.buffer = bytebuf;
        } finally {
            // The source buffer is released whether or not copying succeeds, so callers must not
            // use or release data after construction.
            data.release();
        }
    }

    @Override
    public void process() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ByteBuf encode() {
        return this.buffer;
    }
}
