/*
 * Decodes and encodes one login message as a var-int session id followed by a username string and
 * an optional token string; write emits the fields in the same order read consumes them, so a
 * written packet reads back field for field.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@AllArgsConstructor
@NoArgsConstructor
public class LoginPacket implements PacketField {

   private int sessionId;
   private String username;
   @Nullable
   private String token;

   @Override
   public void read(ByteBuf buf, int protocol) {
      this.sessionId = ByteBufStrings.readVarInt(buf);
      this.username = ByteBufStrings.readString(buf);
      this.token = ByteBufStrings.readString(buf);
   }

   @Override
   public void write(ByteBuf buf, int protocol) {
      ByteBufStrings.writeVarInt(buf, this.sessionId);
      ByteBufStrings.writeString(buf, this.username);
      ByteBufStrings.writeString(buf, this.token);
   }
}
