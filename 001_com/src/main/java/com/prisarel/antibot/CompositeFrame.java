/*
 * Builds and holds one pooled Netty buffer for an outgoing packet, either by taking over a
 * finished buffer or by joining several frames, each prefixed with its VarInt length. The joining
 * constructor sizes the result in a first pass and copies in a second, releasing each frame once
 * it has been handled; getBuffer hands out retained views and clear drops the object's own
 * reference.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import javax.annotation.CheckReturnValue;

public class CompositeFrame implements Packet {
   private final ByteBuf buffer;
   /**
    * The three static counters are all zero after the static block and serve as the starting sum
    * and the loop starts of the joining constructor.
    */
   private static int cipherSeed;
   private static int decryptCache;
   private static int encryptedStrings;

   static {
      cipherSeed = 0 >>> 49 | 0 << -49;
      decryptCache = (0 >>> 66 | 0 << ~66 + 1) & ~0;
      encryptedStrings = Integer.reverse(0);
   }

   /**
    * Takes over the caller's reference without retaining it, so clear is what releases it.
    */
   @CheckReturnValue
   public static CompositeFrame wrap(ByteBuf data) {
      return new CompositeFrame(data);
   }

   private CompositeFrame(ByteBuf data) {
      this.buffer = data;
   }

   @Override
   public ByteBuf getBuffer() {
      // The duplicate shares memory but has its own indices, and the retain gives the caller a
      // reference it must release separately from clear.
      return this.buffer.duplicate().retain();
   }

   public CompositeFrame(ByteBufAllocator alloc, ByteBuf... frames) {
      int totalLength = decryptCache;
      ByteBuf[] sizedFrames = frames;
      int sizedCount = frames.length;
      int sizeIndex = encryptedStrings;

      while(sizeIndex < sizedCount) {
         ByteBuf segment = sizedFrames[sizeIndex];
         int segmentSize = segment.readableBytes();
         // Example: frames of 3 and 200 readable bytes give 203 plus the size of each frame's
         // length prefix.
         totalLength += Packet.varIntSize(segmentSize) + segmentSize;
         ++sizeIndex;
      }

      // Initial and maximum capacity both equal the computed total, so the second pass fills the
      // buffer exactly and cannot grow it.
      ByteBuf result = alloc.ioBuffer(totalLength, totalLength);
      ByteBuf[] writtenFrames = frames;
      int writeCount = frames.length;
      int writeIndex = cipherSeed;

      // Each frame is written with a VarInt length prefix and released afterwards.
      while(writeIndex < writeCount) {
         ByteBuf segment = writtenFrames[writeIndex];

         try {
            PacketBufferCodec.writeVarInt(result, segment.readableBytes());
            result.writeBytes(segment);
         } finally {
            segment.release();
         }

         ++writeIndex;
      }

      this.buffer = result;
   }

   public int readableSize() {
      return this.buffer.readableBytes();
   }

   @Override
   public void clear() {
      this.buffer.release();
   }
}
