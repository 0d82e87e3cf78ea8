/*
 * Holds two longs and a boolean and writes them into a Netty ByteBuf in that order, leaving out
 * the boolean when the load mode lacks FLAG_FIELD. getType reports PacketType.FLAGGED.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class FlaggedPacket implements Packet {
   private final long first;
   private final long second;
   private final boolean flag;

   public FlaggedPacket(long first, long second, boolean flag) {
      this.first = first;
      this.second = second;
      this.flag = flag;
   }

   @Override
   public void write(ByteBuf byteBuf, LoadMode mode) {
      // A reader must take the two longs, 16 bytes, before the optional one-byte boolean.
      byteBuf.writeLong(this.first);
      byteBuf.writeLong(this.second);
      // The flag is only written when the mode supports it.
      if (mode.supports(LoadMode.FLAG_FIELD)) {
         byteBuf.writeBoolean(this.flag);
      }

   }

   @Override
   public PacketType getType() {
      return PacketType.FLAGGED;
   }
}
