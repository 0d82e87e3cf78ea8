/*
 * Frames each given packet buffer with a VarInt prefix, deflating those at or above the threshold,
 * and holds the framed pieces in one CompositeBuffer whose encode and process calls this class
 * forwards. The constructor releases the inputs, so callers must not reuse them.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public class VarIntFramedBuffer implements VarIntSerializable {
   private final CompositeBuffer chain;
   /**
    * Integer.reverse gives 1 here, the byte count of a VarInt zero, because bit 31 moves to bit 0;
    * the two fields below both come out as 0.
    */
   private static int prefixSize = Integer.reverse(Integer.MIN_VALUE);
   private static int prefixValue = Integer.reverse(0);
   private static int startIndex = Integer.reverse(0);

   /**
    * Counts framed bytes, so large packets report their prefix plus deflated size.
    */
   public int size() {
      return this.chain.readableLength();
   }

   public VarIntFramedBuffer(ByteBufAllocator allocator, PacketCompressor compressor, int threshold, ByteBuf... buffers) {
      ByteBuf[] metered = new ByteBuf[buffers.length];

      for(int i = startIndex; i < buffers.length; ++i) {
         ByteBuf raw = buffers[i];

         try {
            int length = raw.readableBytes();
            ByteBuf buffer;
            // With threshold 256, a 100-byte packet takes this branch and gets a 101-byte buffer.
            if (length < threshold) {
               // below the threshold the payload is copied as is behind a zero length prefix
               buffer = allocator.ioBuffer(length + prefixSize);
               ByteBufCodec2.writeVarint(buffer, prefixValue);
               buffer.writeBytes(raw);
            } else {
               buffer = allocator.ioBuffer(length + VarIntSerializable.varIntSize(length));
               // The prefix records the uncompressed length, read before deflating.
               ByteBufCodec2.writeVarint(buffer, length);
               compressor.deflate(raw, buffer);
            }

            metered[i] = buffer;
         } finally {
            // Runs even when deflate throws, so each input is released here.
            raw.release();
         }
      }

      this.chain = new CompositeBuffer(allocator, metered);
   }

   @Override
   public ByteBuf encode() {
      return this.chain.encode();
   }

   @Override
   public void process() {
      this.chain.process();
   }

}
