/*
 * Packets that write themselves to a ByteBuf and can be cleared, plus a VarInt length helper.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface SizedPacket {
   void writeTo(ByteBuf buf);

   void clear();

   static int varIntSize(int value) {
      // Each mask tests the bits above the next 7-bit group, so 300 gives 2 and any negative value
      // gives 5.
      if((value & -128) == 0) {
         return 1;
      } else if((value & -16384) == 0) {
         return 2;
      } else if((value & -2097152) == 0) {
         return 3;
      } else {
         return (value & -268435456) == 0?4:5;
      }
   }
}
