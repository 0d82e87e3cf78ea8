package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class IntTriplePacket implements Handler2 {

   private final int secondInt;
   private final int thirdInt;
   private final int firstInt;

   @Override
   public void writeTo(ByteBuf buf, ProtocolFeature protocol) {
      buf.writeInt(this.firstInt);
      buf.writeInt(this.secondInt);
      buf.writeInt(this.thirdInt);
   }

   public IntTriplePacket(int firstInt, int secondInt, int thirdInt) {
      this.firstInt = firstInt;
      this.secondInt = secondInt;
      this.thirdInt = thirdInt;
   }

   @Override
   public PacketType getType() {
      return PacketType.INT_TRIPLE;
   }
}
