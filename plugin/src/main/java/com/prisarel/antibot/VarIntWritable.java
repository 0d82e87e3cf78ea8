package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface VarIntWritable {
   /**
    * Returns the amount of bytes that the varint of the specified integer occupies.
    */
   static int varIntSize(final int integerValue) {
      // Seven payload bits per byte: 127 takes 1 byte, 300 takes 2, and any negative value takes
      // 5.
      if ((integerValue & (0xFFFFFFFF << 7)) == 0) {
         return 1;
      } else if ((integerValue & (0xFFFFFFFF << 14)) == 0) {
         return 2;
      } else if ((integerValue & (0xFFFFFFFF << 21)) == 0) {
         return 3;
      } else if ((integerValue & (0xFFFFFFFF << 28)) == 0) {
         return 4;
      } else {
         return 5;
      }
   }

   void write(final ByteBuf out);
}
