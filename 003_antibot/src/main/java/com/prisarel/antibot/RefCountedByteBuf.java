/*
 * Adapts a Netty ByteBuf to ReferenceCounted by passing every call to the wrapped buffer, so the
 * count lives only in the buffer.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCounted;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class RefCountedByteBuf implements ReferenceCounted {

    public final ByteBuf buffer;

    @Override
    public int refCnt() {
        return buffer.refCnt();
    }

    @Override
    public ReferenceCounted retain() {
        // retain and touch return whatever the buffer returns, which is the ByteBuf itself, not
        // this wrapper, so chained calls continue on the raw buffer.
        return buffer.retain();
    }

    @Override
    public ReferenceCounted retain(int increment) {
        return buffer.retain(increment);
    }

    @Override
    public ReferenceCounted touch() {
        return buffer.touch();
    }

    @Override
    public ReferenceCounted touch(Object hint) {
        return buffer.touch(hint);
    }

    @Override
    public boolean release() {
        // Returns true once the count reaches zero and Netty frees the buffer. The public field
        // still points to it, so it must not be read after that.
        return buffer.release();
    }

    @Override
    public boolean release(int decrement) {
        return buffer.release(decrement);
    }
}
