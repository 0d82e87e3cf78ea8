package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

@ChannelHandler.Sharable
public class PacketEncoder10
   extends MessageToByteEncoder<VarIntPacket>
{
   private static PacketEncoder6 instance = new PacketEncoder6();

   private PacketEncoder10()
   {
   }

   public static PacketEncoder6 getInstance()
   {
      return instance;
   }

   @Override
   protected void encode(ChannelHandlerContext ctx, VarIntPacket msg, ByteBuf out)
   {
      encodeMessage(ctx, msg, out);
   }

   protected void encodeMessage(ChannelHandlerContext ctx, VarIntPacket varIntPacket, ByteBuf buf)
   {
      varIntPacket.write(buf);
   }
}
