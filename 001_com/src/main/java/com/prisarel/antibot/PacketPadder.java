/*
 * Pads or skips eight bytes in a Netty buffer when a given length falls below a static threshold.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class PacketPadder implements PacketPart {

  private static int writeThreshold, skipThreshold;
  private static int skipCount;

  @Override
  public void writePadding(ByteBuf buf, int len) {
    if (len < writeThreshold) {
      buf.writeLong(0L);
    }
  }

  @Override
  public void skipPadding(ByteBuf buf, int len) {
    if (len < skipThreshold) {
      buf.skipBytes(skipCount);
    }
  }

  static {
    // Reversing bit 30 gives 2 for both thresholds, and reversing 1<<28 gives 8, matching the
    // eight bytes writeLong emits.
    writeThreshold = Integer.reverse(1073741824);
    skipThreshold = Integer.reverse(1073741824);
    skipCount = Integer.reverse(256 << 20);
  }
}
