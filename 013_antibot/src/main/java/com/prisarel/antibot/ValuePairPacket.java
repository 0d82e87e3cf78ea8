/*
 * Sends a PlayerProfile2 pair as a Packet3, writing its two strings in order through ByteBufCodec.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class ValuePairPacket implements Packet3 {
   /**
    * Null after the no-argument constructor until readFrom runs, and writeTo needs it set.
    */
   private PlayerProfile2 pair;

   public ValuePairPacket(PlayerProfile2 pair) {
      this.pair = pair;
   }

   public ValuePairPacket() {
   }

   @Override
   public void writeTo(ByteBuf buf, int version) {
      ByteBufCodec.writeString(buf, this.pair.getFirst());
      ByteBufCodec.writeString(buf, this.pair.getSecond());
   }

   public PlayerProfile2 getPair() {
      return this.pair;
   }

   @Override
   public void readFrom(ByteBuf buf, int version) {
      // Java evaluates arguments left to right, so the first string read becomes the first value.
      this.pair = new PlayerProfile2(ByteBufCodec.readStringValue(buf), ByteBufCodec.readStringValue(buf));
   }
}
