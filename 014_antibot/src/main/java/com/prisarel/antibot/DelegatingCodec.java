package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class DelegatingCodec implements Packet {
   private final StringPayload delegate;

   @Override
   public PacketType getCategory() {
      return PacketType.DELEGATED;
   }

   @Override
   public void read(ByteBuf byteBuf, PacketContext packetContext) {
      this.delegate.write(byteBuf, packetContext);
   }

   public DelegatingCodec(StringPayload stringPayload) {
      this.delegate = stringPayload;
   }
}
