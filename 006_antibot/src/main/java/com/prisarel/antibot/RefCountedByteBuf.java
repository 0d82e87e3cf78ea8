/*
 * Wraps a Netty ByteBuf so it can be handled as a plain ReferenceCounted. Every call is passed
 * straight to the wrapped buffer, so the wrapper and the buffer share a single reference count.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCounted;

public class RefCountedByteBuf implements ReferenceCounted {

    public final ByteBuf buf;

    @Override
    public int refCnt() {
        return buf.refCnt();
    }

    @Override
    public ReferenceCounted touch(Object hint) {
        return buf.touch(hint);
    }

    @Override
    public ReferenceCounted touch() {
        return buf.touch();
    }

    @Override
    public boolean release(int decrement) {
        return buf.release(decrement);
    }

    @Override
    public ReferenceCounted retain() {
        return buf.retain();
    }

    public RefCountedByteBuf(ByteBuf buf) {
        this.buf = buf;
    }

    @Override
    public boolean release() {
        return buf.release();
    }

    @Override
    public ReferenceCounted retain(int increment) {
        return buf.retain(increment);
    }
}
