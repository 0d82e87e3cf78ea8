/*
 * Play-state packet that writes a block position packed into one long, then the rotation float.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AllArgsConstructor;

/**
 * Writes a position packed into a single {@code long}, followed by a {@code float} value.
 */
@AllArgsConstructor
public class PackedLocationPacket implements TrafficTracker {

  /**
   * x and z keep their low 26 bits and y its low 12; x then fills bits 38-63, z bits 12-37 and y
   * bits 0-11.
   */
  private static long xMask = ~(~0L << 26);
  private static long zMask = xMask;
  private static long yMask = ~(~0L << 12);
  private static int xShift = 38;
  private static int zShift = 12;

  private final int x;
  private final int y;
  private final int z;
  private final float rotation;

  @Override
  public PacketType snapshot() {
    return PacketType.PLAY;
  }

  @Override
  public void process(ByteBuf output, CaptchaPart context) {
    // Example: x=1, z=3, y=2 gives (1<<38)|(3<<12)|2; negative values keep only their low bits.
    output.writeLong((x & xMask) << xShift | (z & zMask) << zShift | y & yMask);
    output.writeFloat(rotation);
  }
}
