/*
 * Closes the channel on any inbound read when its pipeline has no AuthHandler; the read message is
 * not passed further down the pipeline.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

@Sharable
public class ChannelGuardHandler2 extends ChannelInboundHandlerAdapter {

  private static final ChannelGuard2 guard = new ChannelGuard2();

  @Override
  public void channelRead(ChannelHandlerContext ctx, Object msg) {
    if (ctx.channel().pipeline().get(AuthHandler.class) == null) {
      ctx.close();
    }
  }
}
