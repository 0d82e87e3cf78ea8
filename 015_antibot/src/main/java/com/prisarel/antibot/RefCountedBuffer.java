/*
 * Presents a ByteBuf as ReferenceCounted by forwarding every counting call to it, so the wrapper
 * and the buffer share one count.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCounted;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class RefCountedBuffer implements ReferenceCounted {

  public final ByteBuf buf;

  @Override
  public ReferenceCounted retain() {
    // The retain and touch methods return the buffer, not this wrapper, so chained calls continue
    // on the ByteBuf.
    return buf.retain();
  }

  @Override
  public ReferenceCounted touch(Object hint) {
    return buf.touch(hint);
  }

  @Override
  public int refCnt() {
    return buf.refCnt();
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
  public boolean release() {
    return buf.release();
  }

  @Override
  public boolean release(int decrement) {
    return buf.release(decrement);
  }
}
