/*
 * ByteWriter whose writeSecond discards both the buffer and the value.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class NoOpWriter2 implements ByteWriter {
  @Override
  public void writeSecond(ByteBuf buf, int value) {}
}
