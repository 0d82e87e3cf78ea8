/*
 * Presents a Netty ByteBuf through the ReferenceCounted interface by passing every counting call
 * straight to the public delegate, so the wrapper and the buffer share one reference count.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCounted;

public class ReferenceCountedByteBuf implements ReferenceCounted {
    public final ByteBuf delegate;

    public boolean release() {
        return this.delegate.release();
    }

    /**
     * Retain and touch return the delegate's result rather than this wrapper, so chained calls
     * continue on the buffer itself.
     */
    public ReferenceCounted retain(int increment) {
        return this.delegate.retain(increment);
    }

    public ReferenceCounted touch() {
        return this.delegate.touch();
    }

    public ReferenceCounted retain() {
        return this.delegate.retain();
    }

    public ReferenceCounted touch(Object hint) {
        return this.delegate.touch(hint);
    }

    public int refCnt() {
        return this.delegate.refCnt();
    }

    public boolean release(int decrement) {
        return this.delegate.release(decrement);
    }

    public ReferenceCountedByteBuf(ByteBuf delegate) {
        this.delegate = delegate;
    }
}
