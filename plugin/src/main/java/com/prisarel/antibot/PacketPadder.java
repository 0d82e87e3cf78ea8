/*
 * Adjusts a buffer by packet size: it skips bytes when reading or adds a zero long when writing
 * small packets.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class PacketPadder implements ByteWriter {

  /**
   * Each threshold is a power of two rotated right, since Java masks int shift distances to five
   * bits.
   */
  private static int first = 8192 >>> 140 | 8192 << -140;
  private static int second = 1073741824 >>> 27 | 1073741824 << ~27 + 1;
  private static int third = 262144 >>> 209 | 262144 << ~209 + 1;


  @Override
  public void writeSecond(ByteBuf data, int packetSize) {
    // Packets below the threshold get eight extra zero bytes from writeLong.
    if (packetSize < third) {
      data.writeLong(0L);
    }
  }

  @Override
  public void writeFirst(ByteBuf data, int packetSize) {
    // Small packets get their read index moved forward by the second constant.
    if (packetSize < first) {
      data.skipBytes(second);
    }
  }

}
