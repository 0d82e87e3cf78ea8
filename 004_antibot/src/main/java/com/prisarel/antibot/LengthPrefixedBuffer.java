package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public class LengthPrefixedBuffer implements PacketFrame {
    
    private final ByteBuf buffer;

    public LengthPrefixedBuffer(ByteBufAllocator alloc, ByteBuf packet) {
        int payloadSize = packet.readableBytes();
        int frameSize = PacketFrame.varIntSize(payloadSize) + payloadSize;
        ByteBuf buf = alloc.ioBuffer(frameSize, frameSize);
        try {
            VarIntWriter.writeVarIntCompact(buf, payloadSize);
            buf.writeBytes(packet);
            buffer = buf;
        } finally {
            packet.release();
        }
    }

    @Override
    public void rewind() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ByteBuf toBuffer() {
        return buffer;
    }

}
