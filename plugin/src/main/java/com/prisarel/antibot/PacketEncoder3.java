/*
 * A single shared Netty encoder that lets each VarIntPacket write its own bytes into the outbound
 * buffer.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

@ChannelHandler.Sharable
public class PacketEncoder3 extends MessageToByteEncoder<VarIntPacket> {

   private static final PacketEncoder3 instance = new PacketEncoder3();

   /**
    * Returns the PacketEncoder3 singleton.
    */
   public static PacketEncoder3 getInstance() {
      return instance;
   }

   protected void encode(ChannelHandlerContext ctx, VarIntPacket msg, ByteBuf out) {
      msg.write(out);
   }

   /**
    * The private constructor leaves getInstance as the only source, and sharing works because
    * encode keeps no state.
    */
   private PacketEncoder3() {}
}
