/*
 * Netty encoder for VarIntPacket messages that hands each encode call, with the same context,
 * message and output buffer, to EncoderHolder's encode method.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * Marked sharable, so one instance may sit in several channel pipelines at once.
 */
@ChannelHandler.Sharable
public class PacketEncoder12 extends MessageToByteEncoder<VarIntPacket> {

  private static final EncoderHolder INSTANCE = new EncoderHolder();

  /**
   * Returns the shared instance.
   */
  public static EncoderHolder getInstance() {
    return INSTANCE;
  }

  @Override
  protected void encode(ChannelHandlerContext ctx, VarIntPacket msg, ByteBuf out) throws Exception {
    ((EncoderHolder) (Object) this).encode(ctx, msg, out);
  }

  /**
   * Private, so instances are never created outside this class.
   */
  private PacketEncoder12() {}
}
