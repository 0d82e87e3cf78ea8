/*
 * Pads or skips bytes in a Netty buffer depending on a size, and its static initializer sets the
 * thresholds and skip length on PacketPadder3's static fields, which both methods read.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class PacketPadder2 implements ByteWriter {

  private static int firstValue;
  private static int secondValue;
  private static int thirdValue;

  @Override
  public void writeSecond(ByteBuf buf, int size) {
    if (size < PacketPadder3.padLimit) {
      buf.writeLong(0L);
    }
  }

  @Override
  public void writeFirst(ByteBuf buf, int size) {
    if (size < PacketPadder3.skipLimit) {
      buf.skipBytes(PacketPadder3.skipLength);
    }
  }

  static {
    PacketPadder3.skipLimit = (020000 >>> 140 | 020000 << - 140) & ~0;
    PacketPadder3.skipLength = 1073741824 >>> 27 | 1073741824 << ~27 + 1;
    PacketPadder3.padLimit = 262144 >>> 209 | 262144 << ~209 + 1;
  }
}
