package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

@ChannelHandler.Sharable
public class VarintLengthEncoder extends MessageToByteEncoder<ByteBuf> {

   public static final VarintLengthEncoder INSTANCE = new VarintLengthEncoder();
   private static int sizeMaskD = 30720 >>> 143 | 30720 << ~143 + 1;
   private static int tagB = (2048 >>> 75 | 2048 << -75) & ~0;
   private static int tagA = Integer.reverse(-1073741824);
   private static int sizeMaskB = Integer.reverse(262143);
   private static int tagE = (1073741825 >>> 94 | 1073741825 << ~94 + 1) & ~0;
   private static int sizeMaskC = Integer.reverse(2047);
   private static int tagC = 65536 >>> 47 | 65536 << -47;
   private static int sizeMaskA = -130049 >>> 234 | -130049 << -234;
   private static int tagD = 256 >>> 230 | 256 << ~230 + 1;


   protected void encode(ChannelHandlerContext ctx, ByteBuf msg, ByteBuf out) {
      this.encodeFrame(ctx, msg, out);
   }

   // Number of bytes the varint encoding of the value takes.
   private static int prefixSize(int value) {
      if ((value & sizeMaskA) == 0) {
         return tagB;
      } else if ((value & sizeMaskB) == 0) {
         return tagC;
      } else if ((value & sizeMaskC) == 0) {
         return tagA;
      } else {
         return (value & sizeMaskD) == 0?tagD:tagE;
      }
   }

   protected void encodeFrame(ChannelHandlerContext ctx, ByteBuf msg, ByteBuf out) {
      int payloadSize = msg.readableBytes();
      // Room for the varint length prefix followed by the payload
      out.ensureWritable(payloadSize + prefixSize(payloadSize));
      ByteArrayReader.writeVarInt(out, payloadSize);
      out.writeBytes(msg);
   }
}
