/*
 * Adapts a Netty ByteBuf to the ReferenceCounted interface by forwarding every reference-count
 * call (retain, release, touch, refCnt) to the wrapped buffer, which stays publicly reachable.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCounted;

public class ByteBufWrapper2 implements ReferenceCounted {

    /**
     * Both the forwarded calls and their return values come from this buffer, so retain and touch
     * return the buffer itself rather than this wrapper.
     */
    public final ByteBuf buf;

    public ReferenceCounted touch(Object s) {
        return buf.touch(s);
    }

    public boolean release(int i) {
        return buf.release(i);
    }

    public ReferenceCounted retain(int i) {
        return buf.retain(i);
    }

    public ReferenceCounted touch() {
        return buf.touch();
    }

    public int refCnt() {
        return buf.refCnt();
    }

    public ByteBufWrapper2(ByteBuf buf) {
        this.buf = buf;
    }

    public ReferenceCounted retain() {
        return buf.retain();
    }

    public boolean release() {
        return buf.release();
    }
}
