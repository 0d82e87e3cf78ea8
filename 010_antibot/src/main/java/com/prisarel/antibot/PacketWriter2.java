package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.Generated;

public class PacketWriter2 {
   private final PacketWriter serializer;
   protected final String channelName;

   public void writeChannel(ByteBuf buf, ProtocolVersion2 protocol) {
      this.serializer.writeTo(buf, protocol, this.channelName);
   }

   @Generated
   public PacketWriter2(String channelName, PacketWriter serializer) {
      this.channelName = channelName;
      this.serializer = serializer;
   }
}
