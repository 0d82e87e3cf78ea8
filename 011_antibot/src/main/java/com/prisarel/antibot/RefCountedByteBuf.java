/*
 * Presents a Netty ByteBuf as a ReferenceCounted by passing every retain, release, touch and
 * refCnt call to the public buffer field. The wrapper keeps no count of its own, so the buffer's
 * count is the only one.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCounted;

public class RefCountedByteBuf implements ReferenceCounted {

    public final ByteBuf buffer;

    /**
     * This returns what the buffer returns, not this wrapper, so chained calls carry on with the
     * raw buffer.
     */
    public ReferenceCounted retain() {
        return buffer.retain();
    }

    public ReferenceCounted touch() {
        return buffer.touch();
    }

    public boolean release() {
        return buffer.release();
    }

    public RefCountedByteBuf(ByteBuf buffer) {
        this.buffer = buffer;
    }

    @Override
    public ReferenceCounted retain(int increment) {
        return buffer.retain(increment);
    }

    @Override
    public int refCnt() {
        return buffer.refCnt();
    }

    @Override
    public boolean release(int decrement) {
        return buffer.release(decrement);
    }

    @Override
    public ReferenceCounted touch(Object hint) {
        return buffer.touch(hint);
    }
}
