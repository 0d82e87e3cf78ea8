package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public class ConcatenatedBuffer implements Frame {

    private final MergedByteBuf delegate;

    public ConcatenatedBuffer(ByteBufAllocator allocator, PacketCompressor compressor, int compressionThreshold, ByteBuf... buffers) {
        ByteBuf[] uncompressedBuffers = new ByteBuf[buffers.length];
        for (int i = 0; i < buffers.length; i++) {
            ByteBuf buffer = buffers[i];
            try {
                ByteBuf newBuffer;
                int uncompressedLength = buffer.readableBytes();
                if (uncompressedLength < compressionThreshold) {
                    newBuffer = allocator.ioBuffer(uncompressedLength + 1);
                    ByteBufCodec.writeVarInt(newBuffer, 0);
                    newBuffer.writeBytes(buffer);
                } else {
                    newBuffer = allocator.ioBuffer(uncompressedLength + Frame.varIntSize(uncompressedLength));
                    ByteBufCodec.writeVarInt(newBuffer, uncompressedLength);
                    compressor.compress(buffer, newBuffer);
                }
                uncompressedBuffers[i] = newBuffer;
            } finally {
                buffer.release();
            }
        }
        this.delegate = new MergedByteBuf(allocator, uncompressedBuffers);
    }

    public int getSize() {
        return delegate.readableSize();
    }

    @Override
    public void flush() {
        delegate.flush();
    }

    @Override
    public ByteBuf getBuffer() {
        return delegate.getBuffer();
    }
}
