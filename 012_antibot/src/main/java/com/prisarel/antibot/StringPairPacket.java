package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.Generated;

public class StringPairPacket implements BufferCodec {
   private StringPair pair;

   @Override
   public void encode(ByteBuf buffer, int version) {
      PacketIO.writeString(buffer, this.pair.getFirst());
      PacketIO.writeString(buffer, this.pair.getSecond());
   }

   @Override
   public void decode4(ByteBuf buffer, int version) {
      this.pair = new StringPair(PacketIO.readString(buffer), PacketIO.readString(buffer));
   }

   @Generated
   public StringPairPacket() {
   }

   @Generated
   public StringPair getPair() {
      return this.pair;
   }

   @Generated
   public StringPairPacket(StringPair pair) {
      this.pair = pair;
   }
}
