package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public class ByteBufWrapper implements EncodedPacket {

    private static int threshold;
    private static int extraBytes = Integer.reverse(Integer.MIN_VALUE);
    private final PacketBuffer inner;

    static {
        threshold = Integer.reverse(0);
    }

    public ByteBufWrapper(ByteBufAllocator alloc,
                          CompressionCodec codec, int realMaxPacketSize,
                          ByteBuf buf) {
        ByteBuf out;
        try {
            int size = buf.readableBytes();
            if (size < realMaxPacketSize) {
                // packet size < compression_threshold
                out = alloc.ioBuffer(size + extraBytes);
                BufferHelper.writeVarInt(out, threshold);
                out.writeBytes(buf);
            } else {
                // packet size >= compression_threshold
                out = alloc.ioBuffer(size + EncodedPacket.extraCapacity(size));
                BufferHelper.writeVarInt(out, size);
                codec.compress(buf, out);
            }
        } finally {
            buf.release();
        }
        inner = new PacketBuffer(out.alloc(), out);
    }

    @Override
    public ByteBuf getBuffer() {
        return inner.getBuffer();
    }

    @Override
    public void release() {
        inner.release();
    }
}
