/*
 * Holds two ints that travel as VarInts. When the protocol version is below 5, first comes before
 * second; from version 5 on, only second is present.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class IntPairPacket implements ByteWriter {
   int second;
   int first;
   /**
    * Integer.reverse(0xA0000000) is 5, and writeLimit is 80 rotated right by 4, which is also 5.
    */
   static int readLimit = Integer.reverse(-1610612736);
   static int writeLimit = 80 >>> 68 | 80 << -68 & ~0;

   @Override
   public void writeSecond(ByteBuf byteBuf, int version) {
      // Writing must follow the same version rule as writeFirst, or the two ends would disagree on
      // the layout.
      if (version < writeLimit) {
         VarIntReader.writeVarInt(byteBuf, this.first);
      }

      VarIntReader.writeVarInt(byteBuf, this.second);
   }

   public int getSecond() {
      return this.second;
   }

   @Override
   public void writeFirst(ByteBuf byteBuf, int version) {
      // At version 5 or above, first is not read and keeps its earlier value.
      if (version < readLimit) {
         this.first = VarIntReader.readVarInt(byteBuf);
      }

      this.second = VarIntReader.readVarInt(byteBuf);
   }

   public int getFirst() {
      return this.first;
   }

   public IntPairPacket(int first, int second) {
      this.first = first;
      this.second = second;
   }

   public IntPairPacket() {
   }
}
