package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * Sharable because encode keeps no state and each message writes itself into the buffer.
 */
@ChannelHandler.Sharable
public class PacketEncoder3 extends MessageToByteEncoder<VarIntPacket> {

   private static final EncoderHolder instance = new EncoderHolder();

   /**
    * Returns the EncoderHolder singleton, not an instance of this encoder.
    */
   public static EncoderHolder getInstance() {
      return instance;
   }

   protected void encode(ChannelHandlerContext ctx, VarIntPacket msg, ByteBuf out) {
      msg.write(out);
   }

   private PacketEncoder3() {}
}
