/*
 * Netty encoder in which each VarIntPacket writes itself into the outgoing buffer, through one
 * shared instance.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

@Sharable
public class PacketEncoder6 extends MessageToByteEncoder<VarIntPacket> {
  static final PacketEncoder6 INSTANCE = new PacketEncoder6();
  
  public static PacketEncoder6 getInstance() {
    return INSTANCE;
  }
  
  @Override
  protected void encode(ChannelHandlerContext context, VarIntPacket msg, ByteBuf out) {
    encodePacket(context, msg, out);
  }
  
  /**
   * Overridable hook; the default hands the buffer to the packet's write.
   */
  protected void encodePacket(ChannelHandlerContext context, VarIntPacket packet, ByteBuf writable) {
    packet.write(writable);
  }
  
  PacketEncoder6() {}
}
