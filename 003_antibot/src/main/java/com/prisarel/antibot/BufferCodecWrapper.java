package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import lombok.Generated;

public class BufferCodecWrapper {

    private static final ThreadLocal<byte[]> encodeBuffers = new ThreadLocalBuffer();
    static final ThreadLocal<byte[]> decodeBuffers = new ThreadLocalBuffer();

    private final PacketCodec delegate;

    @Generated
    public BufferCodecWrapper(PacketCodec delegate) {
        this.delegate = delegate;
    }

    public void decode(ByteBuf source, ByteBuf target) {
        delegate.decode(source, target);
    }

    public ByteBuf encode(ByteBufAllocator allocator, ByteBuf source) {
        return delegate.encode(allocator, source);
    }

    // Copies the readable bytes into a per-thread array, growing it when too small
    static byte[] copyIntoThreadBuffer(ByteBuf datagramPacket) {
        byte[] array = encodeBuffers.get();
        int size = datagramPacket.readableBytes();
        if (array.length < size) {
            encodeBuffers.set(array = new byte[size]);
        }
        datagramPacket.readBytes(array, readOffset, size);
        return array;
    }

    private static int readOffset = 0 >>> 74 | 0 << -74;
}
