/*
 * Wraps each raw chunk in a varint header and hands the framed chunks to a CompositeBuffer, which
 * then serves toBuffer, readableCount and flush. Chunks at or above the threshold are compressed.
 * The constructor takes ownership of the raw chunks and releases each one it processes.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

public class FramedByteBuf implements Packet2 {
   private final CompositeBuffer delegate;
   /**
    * Any shift of 0 is 0, so framing starts at index 0.
    */
   private static int startIndex = 0 >>> 147 | 0 << ~147 + 1;
   /**
    * Rotating 16384 (2^14) right by 14 bits gives 1: the single byte that the zero varint header
    * takes.
    */
   private static int extraCapacity = 16384 >>> 142 | 16384 << -142;
   /**
    * Evaluates to 0. Written as the header, it marks a chunk stored without compression.
    */
   private static int fillByte = (0 >>> 95 | 0 << ~95 + 1) & ~0;

   @Override
   public ByteBuf toBuffer() {
      return this.delegate.toBuffer();
   }

   public int readableCount() {
      return this.delegate.byteCount();
   }

   public FramedByteBuf(ByteBufAllocator alloc, CompressionCodec gzip, int compressionThreshold, ByteBuf... rawChunks) {
      ByteBuf[] framedChunks = new ByteBuf[rawChunks.length];

      for(int i = startIndex; i < rawChunks.length; ++i) {
         ByteBuf uncompressed = rawChunks[i];

         try {
            int rawLength = uncompressed.readableBytes();

            ByteBuf framedHeader;
            // Below the threshold the chunk is copied as is after a varint 0. With a threshold of
            // 256, a 100-byte chunk becomes 1 + 100 = 101 bytes.
            if (rawLength < compressionThreshold) {
               framedHeader = alloc.ioBuffer(rawLength + extraCapacity);
               PacketBuffers.writeVarInt(framedHeader, fillByte);
               framedHeader.writeBytes(uncompressed);
            } else {
               // At or above the threshold, the header holds the uncompressed length and the
               // compressed body follows. The capacity is only a starting size.
               framedHeader = alloc.ioBuffer(rawLength + Packet2.varIntSize(rawLength));
               PacketBuffers.writeVarInt(framedHeader, rawLength);
               gzip.compress(uncompressed, framedHeader);
            }

            framedChunks[i] = framedHeader;
         } finally {
            // Runs even when compression throws, so every raw chunk reached by the loop is
            // released here.
            uncompressed.release();
         }
      }

      this.delegate = new CompositeBuffer(alloc, framedChunks);
   }

   @Override
   public void flush() {
      this.delegate.flush();
   }
}
