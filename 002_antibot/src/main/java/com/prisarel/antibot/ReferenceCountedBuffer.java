/*
 * Wraps a Netty ByteBuf so it can be passed as a ReferenceCounted object. Every reference-count
 * call goes straight to the buffer, so the wrapper and the buffer share one count.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCounted;

public class ReferenceCountedBuffer implements ReferenceCounted {

  public final ByteBuf buffer;

  @Override
  public ReferenceCounted retain(int increment) {
    // Returns the ByteBuf itself, not this wrapper. The other retain and both touch methods do the
    // same, so chained calls continue on the buffer.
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

  public ReferenceCountedBuffer(ByteBuf buf) {
    this.buffer = buf;
  }

  @Override
  public ReferenceCounted touch() {
    return buffer.touch();
  }

  @Override
  public ReferenceCounted retain() {
    return buffer.retain();
  }

  @Override
  public boolean release() {
    return buffer.release();
  }

  @Override
  public ReferenceCounted touch(Object hint) {
    return buffer.touch(hint);
  }
}
