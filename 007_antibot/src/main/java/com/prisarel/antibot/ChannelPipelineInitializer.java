/*
 * Installs the anti-bot context's connection listener on each new Netty channel by putting it in a
 * handler array and appending that array to the channel's pipeline.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

class ChannelPipelineInitializer extends ChannelInitializer<Channel> {

  private static final int handlerCount;
  private static final int handlerIndex;
  
  final AntiBotContext config;

  static {
    handlerCount = (32 & 0) | (32 >>> 133 | 32 << -133);
    handlerIndex = (0 & 0) | (0 & 0);
  }

  ChannelPipelineInitializer(AntiBotContext config) {
    this.config = config;
  }

  protected void initChannel(Channel channel) {
    ChannelPipeline pipeline = channel.pipeline();
    ChannelHandler[] handlers = new ChannelHandler[handlerCount];
    // handlerIndex must be below handlerCount, or this store throws ArrayIndexOutOfBoundsException
    // while the channel is being set up.
    handlers[handlerIndex] = config.connectionListener;

    // Netty's varargs addLast stops at the first null element, so only the non-null slots that
    // come before any null slot are appended.
    pipeline.addLast(handlers);
  }
}
