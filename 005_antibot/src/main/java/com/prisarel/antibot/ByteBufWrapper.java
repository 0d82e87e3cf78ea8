/*
 * Exposes a Netty ByteBuf as a ReferenceCounted object, forwarding each count-changing call to the
 * wrapped buffer so both share one reference count.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCounted;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ByteBufWrapper implements ReferenceCounted {

  public final ByteBuf buf;

  public boolean release(int i) {
    return buf.release(i);
  }

  /**
   * Retain and touch return the ByteBuf itself, not this wrapper.
   */
  public ReferenceCounted retain() {
    return buf.retain();
  }

  public ReferenceCounted touch() {
    return buf.touch();
  }

  public ReferenceCounted retain(int i) {
    return buf.retain(i);
  }

  public boolean release() {
    return buf.release();
  }

  public int refCnt() {
    return buf.refCnt();
  }

  public ReferenceCounted touch(Object o) {
    return buf.touch(o);
  }
}
