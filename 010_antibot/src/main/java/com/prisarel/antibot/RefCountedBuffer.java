/*
 * Adapts a Netty ByteBuf to the ReferenceCounted interface by forwarding every count, retain,
 * touch and release call to the public buf, which Lombok's generated constructor takes.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCounted;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class RefCountedBuffer implements ReferenceCounted {
    public final ByteBuf buf;

    @Override
    public int refCnt() {
        return buf.refCnt();
    }

    @Override
    public ReferenceCounted retain() {
        // Returns the ByteBuf itself, not this wrapper, so chained calls continue on the buffer.
        return buf.retain();
    }

    @Override
    public ReferenceCounted retain(int increment) {
        return buf.retain(increment);
    }

    @Override
    public ReferenceCounted touch() {
        return buf.touch();
    }

    @Override
    public ReferenceCounted touch(Object hint) {
        return buf.touch(hint);
    }

    @Override
    public boolean release() {
        // True means the buffer's count reached zero and it was deallocated.
        return buf.release();
    }

    @Override
    public boolean release(int decrement) {
        return buf.release(decrement);
    }
}
