package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.Generated;

public class TextPacket implements PacketField {
   private String text;

   @Override
   public void write(ByteBuf buf, int protocolVersion) {
      ByteBufStrings.writeString(buf, this.text);
   }

   @Override
   public void read(ByteBuf buf, int protocolVersion) {
      this.text = ByteBufStrings.readString(buf);
   }

   @Generated
   public TextPacket() {
   }

   @Generated
   public TextPacket(String text) {
      this.text = text;
   }

   @Generated
   public String getText() {
      return this.text;
   }
}
