package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import javax.annotation.CheckReturnValue;

public class CompositeBuffer implements EncodedPacket {
    private final ByteBuf buffer;

    public int readableSize() {
        return this.buffer.readableBytes();
    }

    @Override
    public ByteBuf retainedDuplicate() {
        return this.buffer.duplicate().retain();
    }

    private CompositeBuffer(ByteBuf buffer) {
        this.buffer = buffer;
    }

    @CheckReturnValue
    public static CompositeBuffer wrap(ByteBuf buffer) {
        return new CompositeBuffer(buffer);
    }

    public CompositeBuffer(ByteBufAllocator heap, ByteBuf ... byteBufs) {
        int prefixes = 0;
        int parts = 0;
        for (int i = 0, n = byteBufs.length; i < n; i++) {
            int size = byteBufs[i].readableBytes();
            prefixes += EncodedPacket.varIntSize(size);
            parts += size;
        }
        int estimated = prefixes + parts;
        ByteBuf output = heap.ioBuffer(estimated, estimated);
        for (int i = 0, n = byteBufs.length; i < n; i++) {
            ByteBuf part = byteBufs[i];
            try {
                PacketWriter.writeVarInt(output, part.readableBytes());
                output.writeBytes(part);
            } finally {
                part.release();
            }
        }
        this.buffer = output;
    }

    @Override
    public void release() {
        this.buffer.release();
    }
}
