/*
 * A Netty channel initializer whose initChannel adds nothing, so it installs no handlers on the
 * channels it is registered for.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;

class NettyPipelineInitializer extends ChannelInitializer<Channel> {

  AntiBotPlugin pipelineHandler;
  private static int isEnabled;
  private static int retryCount;

  static {
    // Loading this class sets two PipelineInitializer6 counters from bit-reversed literals.
    PipelineInitializer6.handlerCount = Integer.reverse(Integer.MIN_VALUE);
    PipelineInitializer6.handlerIndex = Integer.reverse(0);
  }

  @Override
  protected void initChannel(Channel channel) {
  }
}
