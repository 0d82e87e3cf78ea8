/*
 * A packet carrying a version number, a token and an optional message. read and write use the same
 * order: a VarInt version, then the token, then the message. Changing one without the other breaks
 * the wire format.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import javax.annotation.Nullable;

public class ProtocolPacket implements Packet2 {
   private int version;
   private String token;
   @Nullable
   private String message;

   public int getVersion() {
      return this.version;
   }

   @Nullable
   public String getMessage() {
      return this.message;
   }

   /**
    * Leaves every field unset so read can fill them from a buffer.
    */
   public ProtocolPacket() {
   }

   public String getToken() {
      return this.token;
   }

   public ProtocolPacket(int version, String token, @Nullable String message) {
      this.version = version;
      this.token = token;
      this.message = message;
   }

   @Override
   public void read(ByteBuf buf, int protocolVersion) {
      this.version = ByteBufCodec.readVarInt(buf);
      this.token = ByteBufCodec.readDefaultString(buf);
      this.message = ByteBufCodec.readDefaultString(buf);
   }

   @Override
   public void write(ByteBuf buf, int protocolVersion) {
      ByteBufCodec.writeVarInt(buf, this.version);
      ByteBufCodec.writeString(buf, this.token);
      ByteBufCodec.writeString(buf, this.message);
   }
}
