package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public class CopyingBufferHolder implements VarIntSized {
    private final ByteBuf buffer;

    /**
     * Always releases from, even if writing fails, so the caller must not release it again. The
     * output is sized exactly for the varint length prefix plus the payload.
     */
    public CopyingBufferHolder(ByteBufAllocator alloc, ByteBuf from) {
        int len = from.readableBytes();
        int size = VarIntSized.varIntSize(len) + len;
        ByteBuf out = alloc.ioBuffer(size, size);

        try {
            PacketWriter.writeVarInt(out, len);
            out.writeBytes(from);
            buffer = out;
        } finally {
            from.release();
        }
    }

    @Override
    public ByteBuf toBuffer() {
        return buffer;
    }

    @Override
    public void flush() {
        throw new UnsupportedOperationException();
    }
}
