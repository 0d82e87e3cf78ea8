/*
 * Writes one zero long into the buffer while progress is below PacketLimits.padLimit; otherwise
 * writes nothing.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class PaddingWriter2 implements ByteWriter {
   @Override
   public void writeSecond(ByteBuf pooledByteBuf, int progress) {
      if (progress < PacketLimits.padLimit) {
         pooledByteBuf.writeLong(0L);
      }
   }
}
