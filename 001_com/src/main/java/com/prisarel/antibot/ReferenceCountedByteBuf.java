package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCounted;

/**
 * Exposes a ByteBuf as a plain ReferenceCounted by passing every reference-count call straight to
 * the wrapped buffer. retain and touch return the buffer itself rather than this wrapper, and
 * release frees the buffer once its count reaches zero.
 */
public class ReferenceCountedByteBuf
implements ReferenceCounted {
    public final ByteBuf buf;

    @Override
    public boolean release(int n) {
        return this.buf.release(n);
    }

    @Override
    public ReferenceCounted touch(Object object) {
        return this.buf.touch(object);
    }

    @Override
    public int refCnt() {
        return this.buf.refCnt();
    }

    @Override
    public boolean release() {
        return this.buf.release();
    }

    @Override
    public ReferenceCounted touch() {
        return this.buf.touch();
    }

    @Override
    public ReferenceCounted retain(int n) {
        return this.buf.retain(n);
    }

    public ReferenceCountedByteBuf(ByteBuf byteBuf) {
        this.buf = byteBuf;
    }

    @Override
    public ReferenceCounted retain() {
        return this.buf.retain();
    }
}
