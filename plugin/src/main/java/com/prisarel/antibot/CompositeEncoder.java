/*
 * Prepares a batch of packet buffers for sending: each buffer gets a VarInt prefix and is either
 * copied as is or deflated, then all results go into one PacketBatch that write, getSize and flush
 * delegate to. The constructor releases the input buffers it processes.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public class CompositeEncoder implements VarIntPacket {
   static int startIndex = Integer.reverse(0);

   static int prefixSize = (1 << 14) >>> 110 | (1 << 14) << ~110 + 1;

   static int prefixValue = Integer.reverse(0);

   final PacketBatch composite;

   public CompositeEncoder(ByteBufAllocator alloc, InvalidTag compressor, int threshold, ByteBuf... buffers) {
      ByteBuf[] compressed = new ByteBuf[buffers.length];

      for(int ix = startIndex; ix < buffers.length; ++ix) {
         ByteBuf buf = buffers[ix];

         try {
            int origSize = buf.readableBytes();
            ByteBuf writeTo;
            // Buffers shorter than threshold are stored raw after a VarInt of prefixValue, which
            // is 0; others get their uncompressed length as the VarInt, then deflated bytes. With
            // threshold 256, a 100-byte buffer stays raw and a 300-byte one is deflated after a
            // VarInt of 300.
            if (origSize < threshold) {
               writeTo = alloc.ioBuffer(origSize + prefixSize);
               ByteBufCodec.writeVarInt(writeTo, prefixValue);
               writeTo.writeBytes(buf);
            } else {
               // The capacity is only a starting size; the buffer grows if the prefix and deflated
               // output need more room.
               writeTo = alloc.ioBuffer(origSize + VarIntPacket.varIntSize(origSize));
               ByteBufCodec.writeVarInt(writeTo, origSize);
               compressor.deflate(buf, writeTo);
            }

            compressed[ix] = writeTo;
         } finally {
            // Each input reached is released even if copying or deflating it throws, so callers
            // must not use these buffers afterwards.
            buf.release();
         }
      }

      this.composite = new PacketBatch(alloc, compressed);
   }

   @Override
   public void write(ByteBuf source) {
      this.composite.write(source);
   }

   public int getSize() {
      return this.composite.size();
   }

   @Override
   public void flush() {
      this.composite.flush();
   }
}
