/*
 * Packs several buffers into one pooled IO buffer, putting a VarInt of each one's readable length
 * before its bytes, and hands out retained duplicates of the result. wrap adopts an existing
 * buffer with no prefixing. Each instance owns one reference to its buffer, which reset releases.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import javax.annotation.CheckReturnValue;

public class MergedBuffer implements VarIntPacket
{
   private final ByteBuf buffer;
   private static int initialSize = Integer.reverse(0);

   @Override
   public void reset()
   {
      buffer.release();
   }

   /**
    * Takes ownership of every input, releasing each in the finally block once it is copied.
    * Capacity is fixed at the exact total, so the merged buffer never grows. For example, if
    * varIntSize gives 1 for 3 bytes and 2 for 200 bytes, size is 1+3+2+200 = 206.
    */
   public MergedBuffer( ByteBufAllocator allocator, ByteBuf... buffers )
   {
      int size = initialSize;

      for ( ByteBuf buf : buffers )
      {
         int readable = buf.readableBytes();
         size += VarIntPacket.varIntSize( readable ) + readable;
      }

      ByteBuf merged = allocator.ioBuffer( size, size );
      for ( ByteBuf buf : buffers )
      {
         try
         {
            VarIntWriter.writeVarInt( merged, buf.readableBytes() );
            merged.writeBytes( buf );
         } finally
         {
            buf.release();
         }
      }

      this.buffer = merged;
   }

   @Override
   public ByteBuf asBuffer()
   {
      // The duplicate shares the content but has its own indices, so callers can read without
      // moving this buffer. The retain gives the caller a reference that the caller must release.
      return buffer.duplicate().retain();
   }

   private MergedBuffer( ByteBuf buffer )
   {
      this.buffer = buffer;
   }

   public int getReadableBytes()
   {
      return buffer.readableBytes();
   }

   @CheckReturnValue
   public static MergedBuffer wrap( ByteBuf buf )
   {
      return new MergedBuffer( buf );
   }
}
