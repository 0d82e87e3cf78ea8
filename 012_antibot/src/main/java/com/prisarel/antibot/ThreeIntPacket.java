/*
 * A packet in the PLAY state whose body is three ints written in constructor order. Each int takes
 * four big-endian bytes, so the body is twelve bytes in all.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

@AllArgsConstructor(access = AccessLevel.PUBLIC)
public class ThreeIntPacket implements PacketListener {
  private final int firstInt;
  
  private final int secondInt;
  
  private final int thirdInt;
  
  @Override
  public void write(ByteBuf buf, PacketContext context) {
    buf.writeInt(this.firstInt);
    buf.writeInt(this.secondInt);
    buf.writeInt(this.thirdInt);
  }
  
  @Override
  public PacketState getCounter() {
    return PacketState.PLAY;
  }
}
