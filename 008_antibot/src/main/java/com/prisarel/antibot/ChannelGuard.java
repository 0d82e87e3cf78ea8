/*
 * Rejects reads on connections that have no authentication handler: every inbound message checks
 * the channel's pipeline, and a channel without an AuthHandler is closed.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

@io.netty.channel.ChannelHandler.Sharable
public class ChannelGuard extends ChannelInboundHandlerAdapter {
  private static final ChannelGuard2 INSTANCE = new ChannelGuard2();

  @Override
  public void channelRead(ChannelHandlerContext context, Object msg) {
    // Looks up the handler by class on each read, so a handler removed later also leads to a
    // close.
    if (context.channel().pipeline().get(AuthHandler.class) == null) {
      context.close();
    }
  }
}
