package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public class BufferMerger implements BufferHolder {
    private static int pos = Integer.reverse(0), plus = Integer.reverse(Integer.MIN_VALUE), _plus = (0 >>> 130 | 0 << -130) & ~0;
    private final CompositeBuffer delegate;

    public BufferMerger(ByteBufAllocator alloc, CompressionCodec compressionCodec, int compression, ByteBuf... input) {
        ByteBuf[] list = new ByteBuf[input.length];
        for (int p = pos; p < input.length; ++p) {
            ByteBuf buf = input[p];
            try {
                int len = buf.readableBytes();
                ByteBuf out;
                if (len < compression) {
                    // below the threshold the bytes are copied as they are
                    out = alloc.ioBuffer(len + plus);
                    BufferHelper.writeVarInt(out, _plus);
                    out.writeBytes(buf);
                } else {
                    out = alloc.ioBuffer(len + BufferHolder.extraCapacity(len));
                    BufferHelper.writeVarInt(out, len);
                    compressionCodec.deflate(buf, out);
                }
                list[p] = out;
            } finally {
                buf.release();
            }
        }
        this.delegate = new CompositeBuffer(alloc, list);
    }

    @Override
    public ByteBuf getBuffer() {
        return this.delegate.retainedDuplicate();
    }

    public int getCount() {
        return this.delegate.readableSize();
    }

    @Override
    public void releaseAll() { this.delegate.release(); }
}
