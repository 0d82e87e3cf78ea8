/*
 * Netty encoder for outgoing ByteWriter messages: encode hands the context, message and output
 * buffer to process, and setVersion records the protocol version in use.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

public class PacketEncoder17 extends MessageToByteEncoder<ByteWriter> {

  private boolean miniPackets;
  private int version;
  private AbstractAuthHandler handler;

  public void setVersion(int version) {
    this.version = version;
  }

  @Override
  protected void encode(ChannelHandlerContext ctx, ByteWriter packet, ByteBuf buf) {
    process(ctx, packet, buf);
  }
}
