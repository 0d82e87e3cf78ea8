package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public class PrefixedBuffer implements Packet {
   private final ByteBuf buffer;

   public PrefixedBuffer(ByteBufAllocator alloc, ByteBuf buf) {
      int length = buf.readableBytes();
      int lengthSize = Packet.varIntSize(length);
      int total = lengthSize + length;
      ByteBuf prefixedBuf = alloc.ioBuffer(total, total);

      try {
         IntCodec.writeVarInt(prefixedBuf, length);
         prefixedBuf.writeBytes(buf);
         this.buffer = prefixedBuf;
      } finally {
         buf.release();
      }
   }

   @Override
   public ByteBuf getBuffer() {
      return this.buffer;
   }

   @Override
   public void clear() {
      throw new UnsupportedOperationException();
   }
}
