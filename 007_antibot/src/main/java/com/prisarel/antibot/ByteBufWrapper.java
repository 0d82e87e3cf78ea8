/*
 * Adapts a Netty ByteBuf into a standalone ReferenceCounted object by forwarding every
 * reference-counting call to the wrapped buffer, so retaining or releasing the wrapper changes the
 * buffer's own count.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCounted;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ByteBufWrapper implements ReferenceCounted {

    public final ByteBuf buf;

    @Override
    public ReferenceCounted touch(Object hint) {
        // The buffer's result is returned rather than this wrapper, so chained calls continue on
        // the ByteBuf.
        return buf.touch(hint);
    }

    @Override
    public int refCnt() {
        return buf.refCnt();
    }

    @Override
    public boolean release() {
        return buf.release();
    }

    @Override
    public boolean release(int decrement) {
        return buf.release(decrement);
    }

    @Override
    public ReferenceCounted touch() {
        return buf.touch();
    }

    @Override
    public ReferenceCounted retain() {
        return buf.retain();
    }

    @Override
    public ReferenceCounted retain(int increment) {
        return buf.retain(increment);
    }
}
