/*
 * Wraps a Netty ByteBuf so it can be passed around as a plain ReferenceCounted; every counting
 * call is delegated, so the wrapper and the buffer share one reference count.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCounted;

public class ReferenceCountedBuffer implements ReferenceCounted {

    public final ByteBuf buffer;

    public ReferenceCountedBuffer(ByteBuf byteBuf) {
        this.buffer = byteBuf;
    }

    public int refCnt() {
        return this.buffer.refCnt();
    }

    public boolean release() {
        return this.buffer.release();
    }

    public boolean release(int n) {
        return this.buffer.release(n);
    }

    /**
     * Returns the buffer itself rather than this wrapper, so chained calls continue on the
     * ByteBuf.
     */
    public ReferenceCounted retain(int n) {
        return this.buffer.retain(n);
    }

    public ReferenceCounted touch(Object object) {
        return this.buffer.touch(object);
    }

    public ReferenceCounted retain() {
        return this.buffer.retain();
    }

    public ReferenceCounted touch() {
        return this.buffer.touch();
    }
}
