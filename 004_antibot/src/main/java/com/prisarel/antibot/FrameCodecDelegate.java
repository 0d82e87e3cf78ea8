package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public class FrameCodecDelegate {

    private static int readOffset = Integer.reverse(0);
    static final ThreadLocal<byte[]> threadBuffer = new ByteArrayCache();
    private static final ThreadLocal<byte[]> bufferCache = new ByteArrayCache();
    private final FrameCodec codec;

    public FrameCodecDelegate(FrameCodec codec) {
        this.codec = codec;
    }

    public void transfer(ByteBuf src, ByteBuf dest) {
        codec.transfer(src, dest);
    }

    public ByteBuf encode(ByteBufAllocator alloc, ByteBuf frame) {
        return codec.encode(alloc, frame);
    }

    static byte[] toByteArray(ByteBuf buf) {
        byte[] bytes = bufferCache.get();
        int length = buf.readableBytes();
        if (bytes.length < length) {
            bytes = new byte[length];
            bufferCache.set(bytes);
        }
        buf.readBytes(bytes, readOffset, length);
        return bytes;
    }

}
