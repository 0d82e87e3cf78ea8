/*
 * A ByteWriter whose two methods both leave the buffer unchanged and ignore the position.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class NoOpByteWriter implements ByteWriter {

  @Override
  public void writeSecond(ByteBuf buf, int position) {
    // no-op
  }

  @Override
  public void writeFirst(ByteBuf buf, int position) {
    // no-op
  }
}
