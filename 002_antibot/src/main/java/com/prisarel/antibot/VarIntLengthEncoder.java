/*
 * Netty outbound encoder that writes each outgoing buffer's readable-byte count as a VarInt and
 * then copies the buffer's bytes after it. Its only state is static fields, so a single shared
 * INSTANCE can sit in every channel's pipeline.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

@ChannelHandler.Sharable
public class VarIntLengthEncoder extends MessageToByteEncoder<ByteBuf> {
   private static int fiveByteSize = Integer.reverse(-1610612736);
   private static int bit31Limit = Integer.reverse(536870912);
   public static final VarIntLengthEncoder INSTANCE = new VarIntLengthEncoder();
   private static int fourByteMask = (240 >>> 168 | 240 << ~168 + 1) & ~0;
   private static int threeByteSize = Integer.reverse(-1073741824);
   private static int oneByteLimit = (4194304 >>> 54 | 4194304 << -54) & ~0;
   private static int twoByteSize = (4 >>> 193 | 4 << ~193 + 1) & ~0;
   private static int threeByteMask = Integer.reverse(2047);
   private static int oneByteMask = (67108862 >>> 122 | 67108862 << -122) & ~0;
   private static int twoByteMask = -16776193 >>> 106 | -16776193 << -106;

   // Number of bytes the value takes when written as a VarInt.
   private static int varIntSize(int value) {
      // Tests the masks from the smallest size up and returns the size constant of the first mask
      // that leaves no bits of value set. The result is used only to reserve space in writeFrame.
      if ((value & oneByteMask) == 0) {
         return oneByteLimit;
      } else if ((value & twoByteMask) == 0) {
         return twoByteSize;
      } else if ((value & threeByteMask) == 0) {
         return threeByteSize;
      } else {
         return (value & fourByteMask) == 0 ? bit31Limit : fiveByteSize;
      }
   }

   protected void writeFrame(ChannelHandlerContext ctx, ByteBuf in, ByteBuf out) {
      int length = in.readableBytes();
      int size = varIntSize(length);
      // Reserving room for the prefix and the body together means out does not have to grow again
      // between the two writes.
      out.ensureWritable(size + length);
      VarIntStringCodec.writeVarInt(out, length);
      // Consumes in's readable bytes by moving its reader index, so exactly the length written
      // before is copied.
      out.writeBytes(in);
   }

   @Override
   protected void encode(ChannelHandlerContext ctx, ByteBuf in, ByteBuf out) {
      // Netty calls this once per outgoing message; all the framing happens in writeFrame.
      writeFrame(ctx, in, out);
   }
}
