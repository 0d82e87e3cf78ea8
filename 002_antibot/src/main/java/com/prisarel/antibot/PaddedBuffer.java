package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public class PaddedBuffer implements EncodedPacket {
    private static int paddedAmount = 8192 >>> 77 | 8192 << -77;
    private static int initialIndex = (0 >>> 106 | 0 << -106) & ~0;
    private static int startIndex = (0 >>> 172 | 0 << -172) & ~0;

    private final MergedBuffer delegate;

    public int size() {
        return delegate.size();
    }

    @Override
    public void release() {
        delegate.release();
    }

    @Override
    public ByteBuf getBuffer() {
        return delegate.duplicateBuffer();
    }

    public PaddedBuffer(
            ByteBufAllocator alloc,
            CompressionCodec compressionCodec,
            int threshold,
            ByteBuf... facades) {
        ByteBuf[] buffers = new ByteBuf[facades.length];
        for (int i = PaddedBuffer.startIndex; i < facades.length; i++) {
            ByteBuf facade = facades[i];
            try {
                final int size = facade.readableBytes();
                final ByteBuf dst;
                if (size < threshold) {
                    dst = alloc.ioBuffer(size + paddedAmount);
                    BufferCodec.writeVarInt(dst, PaddedBuffer.initialIndex);
                    dst.writeBytes(facade);
                } else {
                    dst = alloc.ioBuffer(size + EncodedPacket.paddedSize(size));
                    BufferCodec.writeVarInt(dst, size);
                    compressionCodec.compress(facade, dst);
                }
                buffers[i] = dst;
            } finally {
                facade.release();
            }
        }
        this.delegate = new MergedBuffer(alloc, buffers);
    }
}
