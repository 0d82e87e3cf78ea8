/*
 * Adjusts a ByteBuf by index: writeFirst skips bytes when the index is below one limit, and
 * writeSecond appends an eight-byte zero long when it is below another.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class PaddingCodec implements ByteWriter {
   private static int skipLimit;
   private static int skipLength;
   private static int padLimit;

   static {
      skipLimit = (8192 >>> 140 | 8192 << -140) & ~0;
      skipLength = 1073741824 >>> 27 | 1073741824 << ~27 + 1;
      padLimit = 262144 >>> 209 | 262144 << ~209 + 1;
   }

   @Override
   public void writeFirst(ByteBuf buffer, int index) {
      if(index < skipLimit) {
         buffer.skipBytes(skipLength);
      }

   }

   @Override
   public void writeSecond(ByteBuf buffer, int index) {
      if(index < padLimit) {
         buffer.writeLong(0L);
      }

   }
}
