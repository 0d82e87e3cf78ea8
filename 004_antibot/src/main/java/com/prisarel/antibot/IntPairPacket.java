/*
 * Carries two ints as VarInts; the first is written or read only when the protocol number passed
 * in is below its threshold, and the second always follows.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class IntPairPacket implements Packet3 {

  // the first value is only sent to and read from versions below these
  private static int legacyWriteVersion;
  static {
    legacyWriteVersion = (327680 >>> 208 | 327680 << -208) & ~0;
  }
  private static int legacyReadVersion = 655360 >>> 49 | 655360 << -49;

  private int first;
  private int second;

  public IntPairPacket(int first, int second) {
    this.first = first;
    this.second = second;
  }

  public IntPairPacket() {}

  @Override
  public void write(ByteBuf byteBuf, int n) {
    if (n < legacyWriteVersion) {
      ByteBufReader.writeVarInt(byteBuf, this.first);
    }
    ByteBufReader.writeVarInt(byteBuf, this.second);
  }

  @Override
  public void read(ByteBuf byteBuf, int n) {
    // At or above the read threshold, first keeps its prior value, which is zero after the
    // no-argument constructor.
    if (n < legacyReadVersion) {
      this.first = ByteBufReader.readVarInt(byteBuf);
    }
    this.second = ByteBufReader.readVarInt(byteBuf);
  }

  public int getFirst() {
    return this.first;
  }

  public int getSecond() {
    return this.second;
  }
}
