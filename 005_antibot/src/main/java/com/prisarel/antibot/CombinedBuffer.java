package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import javax.annotation.CheckReturnValue;

import lombok.Generated;

public class CombinedBuffer implements VarIntPacket {

    private final ByteBuf buffer;

    public CombinedBuffer(ByteBufAllocator allocator, ByteBuf... buffers) {
        int totalLength = 0;
        for (ByteBuf buf : buffers) {
            int length = buf.readableBytes();
            totalLength += VarIntPacket.varIntSize(length) + length;
        }

        // each buffer is written with a VarInt length prefix
        ByteBuf buf = allocator.ioBuffer(totalLength, totalLength);
        for (ByteBuf b : buffers) {
            try {
                ByteBufCodec.writeVarInt(buf, b.readableBytes());
                buf.writeBytes(b);
            } finally {
                b.release();
            }
        }
        this.buffer = buf;
    }

    @Generated
    private CombinedBuffer(ByteBuf buffer) {
        this.buffer = buffer;
    }

    @CheckReturnValue
    public static CombinedBuffer wrap(ByteBuf buf) {
        return new CombinedBuffer(buf);
    }

    @Override
    public void clear() {
        buffer.release();
    }

    public int readableBytes2() {
        return buffer.readableBytes();
    }

    @Override
    public ByteBuf toBuffer() {
        return buffer.duplicate().retain();
    }
}
