/*
 * Writes one boolean fixed at construction into a packet buffer, and writes the same value
 * whatever packet type is passed.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class BooleanPacketWriter implements PacketCodec {
   private final boolean value;

   @Override
   public ProtectionMode getType() {
      return ProtectionMode.BOOLEAN;
   }

   @Override
   public void write(ByteBuf buf, PacketType type) {
      buf.writeBoolean(this.value);
   }
}
